/*
 * Shows saved bookmarks as list rows, each backed by a Bookmark that keeps its own arrival
 * predictions current and passes them to observers. All bookmarks share one LinkedBlockingQueue
 * that is also the work queue of a four-thread pool, so a bookmark schedules a fetch by adding its
 * task straight to the queue and a pool thread runs it. Each finished fetch re-arms the bookmark's
 * countdown, whose finish queues the next fetch unless the bookmark is paused. reload builds the
 * rows from the bookmark database, the move methods reorder the selected row, and saveOrder writes
 * the order back.
 */
package com.quaralio.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.quaralio.R;
import data.BookmarkDatabase;
import api.TransitClient;

/**
 * BookmarksAdapter renders the list of bookmarks.
 */
public class BookmarksAdapter extends ArrayAdapter<BookmarksAdapter.Bookmark>
        implements AbsListView.RecyclerListener {

    /**
     * predictions and failed are written inside refreshTask on a pool thread, so observers are
     * notified on that thread, not the UI thread.
     */
    public static final class Bookmark extends Observable {
        // constants
        public final long id;
        public final String route;
        public final String title;
        // updatable
        private TransitClient.PredictionResult predictions;
        public boolean failed;
        private boolean paused;
        private CountDownTimer countdown;
        private Runnable refreshTask;

        /**
         * With refreshMillis above 0, the constructor calls onFinish once by hand so the first
         * fetch is queued at once, and each later fetch comes one interval after the previous one
         * ends. With 0 or less, one fetch is queued and nothing repeats. For example, with 30000
         * the bookmark fetches now, then 30 s after that fetch completes, and so on.
         */
        public Bookmark(final LinkedBlockingQueue<Runnable> queue,
                long id, String route, String title, final String agencyTag,
                final String routeTag, final String stopTag, int refreshMillis) {
            this.id = id;
            this.route = route;
            this.title = title;
            this.predictions = null;
            this.failed = false;
            this.paused = false;
            this.refreshTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a pool thread; a result and each of the three caught failures
                        // all end as a notification to observers.
                        onPredictions(MuniAlertsApplication.nextBus.getPredictions(
                                agencyTag, routeTag, stopTag));
                    } catch (IOException e) {
                        onFailure(e);
                    } catch (SAXException e) {
                        onFailure(e);
                    } catch (ParserConfigurationException e) {
                        onFailure(e);
                    }
                    // Restart the countdown after the fetch task complete
                    if (countdown != null)
                        countdown.start();
                }
            };
            if (refreshMillis > 0) {
                // Total time and tick interval are both refreshMillis, so onTick has nothing to do
                // and only onFinish matters.
                this.countdown = new CountDownTimer(
                        refreshMillis, refreshMillis) {
                    public void onTick(long ticks) {
                    }

                    public void onFinish() {
                        // A paused bookmark lets the countdown end without queueing, which stops
                        // the cycle until resume calls onFinish again.
                        if (!paused) {
                            // Just queue up the fetch task and return.
                            // Remember to restart the countdown in the fetch
                            // task once the data comes back.
                            queue.add(refreshTask);
                        }
                    }
                };
                // Called directly rather than through start(), so the first fetch is queued now
                // instead of after one full interval.
                countdown.onFinish();
            } else {
                // Disable periodic refresh, fetch data only once.
                countdown = null;
                queue.add(refreshTask);
            }
        }

        /**
         * Notifies with no argument, so observers receive null; addObserver replays that null to
         * late observers while failed stays set.
         */
        private void onFailure(Throwable t) {
            Log.i("BookmarksAdapter", "Bookmark.onFailure: name=" + title, t);
            failed = true;
            this.predictions = null;
            setChanged();
            notifyObservers();
        }

        /**
         * Clears failed before storing, so a later addObserver replays this result and not an
         * earlier failure.
         */
        private void onPredictions(TransitClient.PredictionResult predictions) {
            failed = false;
            this.predictions = predictions;
            setChanged();
            notifyObservers(predictions);
        }

        /**
         * Replays the current state to a new observer before registering it: predictions if
         * present, null if the last fetch failed, and nothing while the first fetch is still
         * pending.
         */
        @Override
        public void addObserver(Observer observer) {
            if (predictions == null) {
                if (failed)
                    observer.update(this, null);
            } else
                observer.update(this, predictions);
            super.addObserver(observer);
        }

        /**
         * A fetch already running still restarts the countdown when it ends, but that countdown's
         * onFinish then sees paused and queues nothing.
         */
        public void pause() {
            this.paused = true;
            if (countdown != null)
                countdown.cancel();
        }

        /**
         * Acts only after pause; onFinish queues an immediate fetch and restarts the cycle. A
         * bookmark with refresh disabled has no countdown and is not fetched again.
         */
        public void resume() {
            if (paused) {
                this.paused = false;
                if (countdown != null)
                    countdown.onFinish();
            }
        }

        /**
         * Drops the countdown and task so the refresh cycle cannot restart from this object.
         */
        public void destroy() {
            if (countdown != null)
                countdown.cancel();
            countdown = null;
            refreshTask = null;
        }
    }

    /**
     * Interval from the refresh_frequency preference, passed to every Bookmark made in reload.
     */
    private final int refreshMillis;
    private BookmarkDatabase db;
    /**
     * Index of the highlighted row, or -1 for none; every move method does nothing at -1.
     */
    private int selected = -1;
    private LayoutInflater inflater;
    private LinkedBlockingQueue<Runnable> queue;
    private ThreadPoolExecutor executor;

    public BookmarksAdapter(Context context, int textViewResId) {
        super(context, textViewResId);
        this.db = new BookmarkDatabase(context);
        db.open();
        this.inflater = LayoutInflater.from(context);
        this.queue = new LinkedBlockingQueue<Runnable>();
        // Four core threads and four at most. Tasks enter the queue without execute, so no worker
        // would start on its own; resumeAll prestarts them so they take tasks from the queue.
        this.executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.MINUTES,
                queue);
        ThreadFactory factory = Executors.defaultThreadFactory();
        // Names each worker "nextbus-" plus a random 0 to 999 padded to four digits, e.g.
        // Math.random() 0.4271 gives "nextbus-0427"; two workers can get the same name.
        executor.setThreadFactory(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = factory.newThread(r);
                String name = String.format(Locale.US, "nextbus-%04d",
                        (int) (Math.random() * 1000) );
                thread.setName(name);
                return thread;
            }
        });
        SharedPreferences pMgr = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The stored string must be an enum constant name, since valueOf throws
        // IllegalArgumentException for any other string; the default is the SECONDS_30 name.
        Settings.RefreshFrequency pref = Settings.RefreshFrequency
                .valueOf(pMgr.getString(
                        "refresh_frequency",
                        Settings.RefreshFrequency.SECONDS_30
                                .toString()));
        this.refreshMillis = pref.getIntervalMillis();
    }

    public boolean delete(long bookmarkId) {
        // The database changes first and the whole list is then rebuilt; the database result is
        // returned.
        boolean success = db.deleteBookmark(bookmarkId);
        reload();
        return success;
    }

    /**
     * Create an intent to go to the predictions page with the agency, route and
     * stop of the given row position.
     * 
     * @return The intent or null if none.
     */
    public Intent createIntent(int position) {
        Bookmark entry = getItem(position);
        if (entry == null)
            return null;
        Intent intent = null;
        // Reads the row again by id instead of using the Bookmark fields; no row or more than one
        // row yields null.
        Cursor cursor = db.getBookmark(entry.id);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                // columns 1 to 4 hold agency, route, stop and title
                intent = new Intent(getContext(), Predictions.class);
                intent.putExtra("agency", cursor.getString(1));
                intent.putExtra("route", cursor.getString(2));
                intent.putExtra("stop", cursor.getString(3));
                intent.putExtra("title", cursor.getString(4));
            }
            cursor.close();
        }
        return intent;
    }

    public int getSelected() {
        return this.selected;
    }

    @Override
    public void clear() {
        // Drops fetches still waiting in the shared queue and pauses each bookmark so its
        // countdown queues no more before the rows are removed.
        this.queue.clear();
        for (int i = 0, n = getCount(); i < n; i++)
            getItem(i).pause();
        super.clear();
    }

    public void moveDown() {
        // count is the last index. Removing both and inserting both at selected leaves entryBelow
        // at selected and entry one below; e.g. selected 1 turns rows A, B, C into A, C, B and
        // selected becomes 2.
        int count = getCount() - 1;
        if (this.selected != -1 && this.selected != count) {
            Bookmark entry = getItem(selected);
            Bookmark entryBelow = getItem(this.selected + 1);
            remove(entry);
            remove(entryBelow);
            insert(entry, this.selected);
            insert(entryBelow, this.selected);
            this.selected = this.selected + 1;
        }
    }

    public void moveToEnd() {
        int count = getCount() - 1;
        if (this.selected != -1 && this.selected != count) {
            Bookmark entry = getItem(selected);
            remove(entry);
            // After the removal the list holds count items, so inserting at count appends; e.g.
            // with 4 rows and selected 1, the entry moves to index 3.
            insert(entry, count);
            this.selected = count;
        }
    }

    public void moveToStart() {
        if (this.selected != -1 && this.selected != 0) {
            Bookmark entry = getItem(selected);
            remove(entry);
            insert(entry, 0);
            this.selected = 0;
        }
    }

    /**
     * Swaps the selection with the row above. With selected = 3: entryAbove (row 2) goes in at 2,
     * then entry at 2 pushes entryAbove to 3, and selected becomes 2.
     */
    public void moveUp() {
        if (this.selected != -1 && this.selected != 0) {
            Bookmark entryAbove = getItem(this.selected - 1);
            Bookmark entry = getItem(this.selected);
            remove(entry);
            remove(entryAbove);
            insert(entryAbove, --this.selected);
            insert(entry, this.selected);
        }
    }

    @Override
    public long getItemId(int position) {
        Bookmark entry = getItem(position);
        return entry == null ? -1 : entry.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as BookmarkView; a row is highlighted when its position equals
        // selected.
        BookmarkView view = (BookmarkView) (convertView != null ? convertView
                : inflater.inflate(R.layout.bookmark_view, parent, false));
        Bookmark entry = getItem(position);
        if (entry != null)
            view.bindBookmark(entry, this.selected == position);
        return view;
    }

    public void pauseAll() {
        // Fetches already in the queue still run; only the countdowns stop.
        for (int i = 0, n = getCount(); i < n; i++)
            getItem(i).pause();
    }

    public void onResume() {
        resumeAll();
    }

    public void destroy() {
        // The pool stops first, dropping queued tasks and interrupting running ones; each bookmark
        // is destroyed before clear removes the rows, and the database closes last.
        executor.shutdownNow();
        for (int i = 0, n = getCount(); i < n; i++)
            getItem(i).destroy();
        clear();
        db.close();
    }

    public void resumeAll() {
        for (int i = 0, n = getCount(); i < n; i++)
            getItem(i).resume();
        // Needed because fetch tasks are added straight to the queue; this starts any core thread
        // not yet running.
        executor.prestartAllCoreThreads();
    }

    public boolean saveOrder() {
        // Stores the bookmark ids in on-screen order, first row first.
        long[] ids = new long[getCount()];
        for (int i = 0; i < ids.length; i++) {
            Bookmark entry = getItem(i);
            ids[i] = entry.id;
        }
        return db.updateOrder(ids);
    }

    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public void reload() {
        // Every Bookmark is made anew from the database, and each queues its first fetch in its
        // constructor. Columns read: 0 id, 1 agency tag, 2 route (used as both the shown route and
        // the route tag), 3 stop tag, 5 title.
        clear();
        Cursor cursor = db.getBookmarks();
        cursor.moveToFirst();
        int count = cursor.getCount();
        for (int n = 0; n < count; n++) {
            add(new Bookmark(queue, cursor.getLong(0), cursor.getString(2),
                    cursor.getString(5), cursor.getString(1), cursor
                            .getString(2), cursor.getString(3),
                    refreshMillis));
            cursor.moveToNext();
        }
        cursor.close();
        resumeAll();
    }

    public boolean rename(long bookmarkId, String newName) {
        boolean success = db.renameBookmark(bookmarkId, newName);
        reload();
        return success;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Runs when the list recycles a row view, so the view lets go of its bookmark before it is
        // bound to another.
        BookmarkView entryView = (BookmarkView) view;
        entryView.unbindBookmark();
    }

}
