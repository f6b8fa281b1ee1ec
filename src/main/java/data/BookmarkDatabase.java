/*
 * Wraps a SQLite file of two tables: bookmarks, ordered by a position column, and alerts, with one
 * row per agency, route and stop. open must run before any other call, because every query uses
 * the db field that open sets. close releases the helper's connection. Reads return cursors over
 * COLUMNS. Delete, rename and reorder report success only when exactly one row per id changed.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Bookmarked stops, kept in the user's order, and the minutes-away offset last saved for a stop's
 * alert. Bookmark cursors hold the columns 0 id, 1 agency, 2 route, 3 stop, 4 title, 5 nickname.
 */
public class BookmarkDatabase {
    /**
     * This order fixes the cursor indexes listed above; position is left out, so callers see the
     * order only through the order of the rows.
     */
    private static final String[] COLUMNS = { "_id", "agency", "route", "stop", "title", "nickname" };
    /**
     * Shared by hasBookmark and getAlertMillis, which bind their values in agency, route, stop
     * order.
     */
    private static final String STOP_WHERE = "agency = ? AND route = ? AND stop = ?";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // position is NOT NULL, so every insert has to supply it; addBookmark works it out.
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " agency TEXT NOT NULL, route TEXT NOT NULL, stop TEXT NOT NULL,"
                    + " title TEXT, nickname TEXT, position INTEGER NOT NULL)");
            // The composite key is what lets saveAlert's replace keep a single row per stop.
            db.execSQL("CREATE TABLE alerts (agency TEXT NOT NULL, route TEXT NOT NULL,"
                    + " stop TEXT NOT NULL, millis INTEGER NOT NULL, PRIMARY KEY (agency, route, stop))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;
    /**
     * Null until open runs.
     */
    private SQLiteDatabase db;

    public BookmarkDatabase(Context context) {
        helper = new Helper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(db, "bookmarks");
    }

    public Cursor getBookmarks() {
        // _id breaks ties, so two rows that are both at position 0 come back in insert order.
        return db.query("bookmarks", COLUMNS, null, null, null, null, "position, _id");
    }

    public Cursor getBookmark(long id) {
        return db.query("bookmarks", COLUMNS, "_id = ?", new String[] { String.valueOf(id) },
                null, null, null);
    }

    /**
     * A new bookmark goes to the end of the order.
     */
    public long addBookmark(String agency, String route, String stop, String title, String nickname) {
        ContentValues values = new ContentValues();
        values.put("agency", agency);
        values.put("route", route);
        values.put("stop", stop);
        values.put("title", title);
        values.put("nickname", nickname);
        // One past the highest position, or 0 on an empty table because COALESCE turns the null
        // MAX into -1. For example, positions 0, 1 and 4 give 5.
        values.put("position", DatabaseUtils.longForQuery(db,
                "SELECT COALESCE(MAX(position), -1) + 1 FROM bookmarks", null));
        return db.insert("bookmarks", null, values);
    }

    public boolean hasBookmark(String agency, String route, String stop) {
        return DatabaseUtils.queryNumEntries(db, "bookmarks", STOP_WHERE,
                new String[] { agency, route, stop }) > 0;
    }

    public boolean deleteBookmark(long id) {
        // False when no row has that id.
        return db.delete("bookmarks", "_id = ?", new String[] { String.valueOf(id) }) == 1;
    }

    public boolean renameBookmark(long id, String nickname) {
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        return db.update("bookmarks", values, "_id = ?", new String[] { String.valueOf(id) }) == 1;
    }

    /**
     * Stores ids[i] at position i; all or nothing.
     */
    public boolean updateOrder(long[] ids) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < ids.length; i++) {
                // The same values object is reused; each pass overwrites position with the new
                // index.
                values.put("position", i);
                if (db.update("bookmarks", values, "_id = ?",
                        new String[] { String.valueOf(ids[i]) }) != 1) {
                    // Returning before setTransactionSuccessful makes endTransaction roll back the
                    // positions already written. For example, an unknown third id undoes the first
                    // two updates.
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public void saveAlert(String agency, String route, String stop, long millis) {
        ContentValues values = new ContentValues();
        values.put("agency", agency);
        values.put("route", route);
        values.put("stop", stop);
        values.put("millis", millis);
        // When the stop already has a row, CONFLICT_REPLACE swaps in the new millis.
        db.insertWithOnConflict("alerts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 0 when no alert was saved for the stop.
     */
    public long getAlertMillis(String agency, String route, String stop) {
        // MAX over the single matching row yields its value; COALESCE turns the null from no match
        // into 0.
        return DatabaseUtils.longForQuery(db,
                "SELECT COALESCE(MAX(millis), 0) FROM alerts WHERE " + STOP_WHERE,
                new String[] { agency, route, stop });
    }
}
