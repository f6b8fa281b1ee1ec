/*
 * Exercises the Bookmarks screen over rows written straight into BookmarkDatabase. Each row shows
 * the route, the nickname and the loaded predictions. A click opens Predictions, the context menu
 * renames or deletes, and reorder mode moves a selected row and then saves or cancels. Tests seed
 * the database before opening the screen, and reopen it to see what was stored rather than what
 * the adapter holds.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import api.TransitClient;
import data.BookmarkDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        new Host();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens and closes its own database handle. Each nickname becomes a bookmark at the same route
     * and stop, appended in argument order, with the title 'title of' plus the nickname.
     */
    private void bookmark(String route, String stop, String... nicknames) {
        BookmarkDatabase db = new BookmarkDatabase(app);
        db.open();
        for (String nickname : nicknames) {
            db.addBookmark("sf-muni", route, stop, "title of " + nickname, nickname);
        }
        db.close();
    }

    /**
     * The item's title field carries the nickname shown in the row, so this returns nicknames in
     * display order.
     */
    private static List<String> nicknames(Bookmarks screen) {
        BookmarksAdapter adapter = (BookmarksAdapter) screen.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).title);
        }
        return names;
    }

    /** The row's route, nickname and predictions, once its predictions have loaded. */
    private static List<String> row(Bookmarks screen, int position) {
        ListView list = screen.getListView();
        View view = list.getAdapter().getView(position, null, list);
        TextView predictions = view.findViewById(R.id.bookmarkPredictions);
        // Predictions load in the background, and the row reads 'loading...' until they arrive.
        Host.waitFor(() -> !predictions.getText().toString().equals("loading..."));
        return Arrays.asList(((TextView) view.findViewById(R.id.bookmarkRoute)).getText().toString(),
                ((TextView) view.findViewById(R.id.bookmarkTitle)).getText().toString(),
                predictions.getText().toString());
    }

    @Test
    public void listsEachBookmarkWithItsNextPredictionsAndOpensIt() throws Exception {
        bookmark("N", "5727", "work");
        // A stop the feed does not know gives a row with no predictions.
        bookmark("N", "no-such-stop", "gone");
        Bookmarks screen = Host.open(Bookmarks.class, null);
        List<String> work = row(screen, 0);
        assertEquals(Arrays.asList("N", "work"), work.subList(0, 2));
        // Expects five times in minutes-and-seconds form, separated by commas; the actual text is
        // the failure message.
        assertTrue(work.get(2), work.get(2).matches("\\d+m \\d+s(, \\d+m \\d+s){4}"));
        assertEquals("no current predictions", row(screen, 1).get(2));

        shadowOf(screen.getListView()).performItemClick(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(".base.Predictions", next.getComponent().getShortClassName());
        assertEquals(Arrays.asList("sf-muni", "N", "5727", "title of work"), Arrays.asList(next.getStringExtra("agency"),
                next.getStringExtra("route"), next.getStringExtra("stop"), next.getStringExtra("title")));

        // After the shared client is swapped for an unreachable one, a freshly opened screen shows
        // 'network error' for the row.
        MuniAlertsApplication.nextBus = new TransitClient(Host.unreachableUrl(), Host.client());
        assertEquals("network error", row(Host.open(Bookmarks.class, null), 0).get(2));
    }

    /**
     * Builds a menu item whose menu info carries the row's position and id, as a long-press would
     * supply them.
     */
    private static void contextItem(Bookmarks screen, int itemId, int position) {
        long id = screen.getListAdapter().getItemId(position);
        screen.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, id);
            }
        });
    }

    @Test
    public void contextMenuEditsTheNicknameOrDeletes() {
        bookmark("N", "5727", "home", "work", "gym");
        Bookmarks screen = Host.open(Bookmarks.class, null);
        for (String[] edit : new String[][] { { "1", "work", "office" }, { "2", "gym", "pool" } }) {
            // Item 10 opens the nickname dialog, prefilled with the current nickname; item 11,
            // used below, deletes.
            contextItem(screen, 10, Integer.parseInt(edit[0]));
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText nickname = dialog.findViewById(R.id.nickname);
            assertEquals(edit[1], nickname.getText().toString());
            nickname.setText(edit[2]);
            dialog.findViewById(R.id.save).performClick();
        }
        assertEquals(Arrays.asList("home", "office", "pool"), nicknames(screen));
        contextItem(screen, 11, 0);
        // Reopening the screen shows the delete reached the database, not just the adapter.
        assertEquals(Arrays.asList("office", "pool"), nicknames(Host.open(Bookmarks.class, null)));
    }

    @Test
    public void reorderMovesTheSelectedRowThenSavesOrCancels() {
        bookmark("N", "5727", "a", "b", "c", "d");
        Bookmarks screen = Host.open(Bookmarks.class, null);
        Host.pick(screen, "Reorder");
        ListView list = screen.getListView();
        // Selects c at position 2, and each move acts on c from where the previous move left it.
        // moveTop gives c,a,b,d; moveDown puts it back at index 1; moveBottom sends it to the end;
        // two moveUps bring it back to index 1.
        shadowOf(list).performItemClick(2);
        Object[][] moves = {
            { R.id.moveTop, "c", "a", "b", "d" },
            { R.id.moveDown, "a", "c", "b", "d" },
            { R.id.moveBottom, "a", "b", "d", "c" },
            { R.id.moveUp, "a", "b", "c", "d" },
            { R.id.moveUp, "a", "c", "b", "d" },
        };
        for (Object[] move : moves) {
            screen.findViewById((Integer) move[0]).performClick();
            assertEquals(Arrays.asList(move).subList(1, 5), nicknames(screen));
        }
        // Cancel brings back the stored order and hides the reorder panel.
        screen.findViewById(R.id.cancelReorder).performClick();
        assertEquals(Arrays.asList("a", "b", "c", "d"), nicknames(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.reorderPanel).getVisibility());

        Host.pick(screen, "Reorder");
        shadowOf(list).performItemClick(3);
        // d moves from position 3 to the top; a reopened screen then lists d first, so save stored
        // the order.
        screen.findViewById(R.id.moveTop).performClick();
        screen.findViewById(R.id.saveOrder).performClick();
        assertEquals(Arrays.asList("d", "a", "b", "c"), nicknames(Host.open(Bookmarks.class, null)));
    }
}
