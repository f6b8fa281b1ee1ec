/*
 * Drives the Predictions screen against the local feed: the rows it lists for a stop, the error
 * and empty lines, the add-bookmark dialog and the map item. Each test builds a Host first so the
 * screen's lookups reach the feed. Host.rows idles the main looper until the list is visible and
 * holds a row, so a read right after a refresh waits for the new rows.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import data.BookmarkDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class PredictionsTest {
    /**
     * Host.stop passes this as the title extra; the bookmark nickname defaults to it, and the map
     * query ends with its final part.
     */
    public static final String TITLE = "N-Judah - Outbound to Ocean Beach - Civic Center Station";
    private Context app;

    @Before
    public void setUp() throws Exception {
        new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsPredictionsSoonestFirstThenUpdateTimeAndMessagesAndSavesTheStop() {
        Predictions screen = Host.open(Predictions.class, Host.stop("5727"));
        List<String> rows = Host.rows(screen);
        // Nine rows: six predictions, then the update line, the "Messages:" header and one
        // message, checked in that order below.
        assertEquals(9, rows.size());
        int last = -1;
        for (String row : rows.subList(0, 6)) {
            assertTrue(row, row.matches("\\d+m \\d{1,2}s - to (Ocean Beach|Downtown)"));
            // A row such as "12m 5s - to Downtown" splits on "m " and "s " into "12", "5" and the
            // rest, giving 12 * 60 + 5 = 725 seconds.
            String[] parts = row.split("[ms] ?");
            int seconds = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            // Ties pass, and last starts at -1 so the first row always does.
            assertTrue(seconds >= last);
            last = seconds;
        }
        assertTrue(rows.get(6).startsWith("updated at "));
        assertEquals("Messages:", rows.get(7));
        assertEquals("Muni stand-in feed: times follow the timetable", rows.get(8));
        // Opening a stop saves its route, stop and title under these keys, which StartTest reads
        // for the last-prediction start page.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(Arrays.asList("N", "5727", TITLE), Arrays.asList(prefs.getString("LAST_ROUTE", null),
                prefs.getString("LAST_STOP", null), prefs.getString("LAST_TITLE", null)));

        // the menu's refresh shows the loading view until the rows are back
        Host.pick(screen, "refresh");
        // Checked straight after the pick, before any idling, so this is the state while the
        // request is still out.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, screen.getListView().getVisibility());
        assertEquals(9, Host.rows(screen).size());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());

        // and again at the set frequency, 30 seconds by default
        ShadowLog.clear();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // The refresh period appears in the logged request as refresh=30000, in milliseconds.
        Host.waitFor(() -> ShadowLog.getLogsForTag("MuniAlertsApplication").stream()
                .anyMatch(log -> log.msg.endsWith("/predictions/N/5727?refresh=30000")));
    }

    @Test
    public void showsTheErrorOrEmptyLineWhenThereAreNoPredictions() {
        Predictions screen = Host.open(Predictions.class, Host.stop("no-such-stop"));
        // An unknown stop makes the lookup fail, leaving the single error row.
        assertEquals(Arrays.asList("error getting predictions, route changes?"), Host.rows(screen));

        // Calling onPredictions directly skips the feed: no predictions and no messages gives "no
        // current predictions", while no predictions with a message gives "no predictions".
        PredictionsAdapter adapter = (PredictionsAdapter) screen.getListAdapter();
        adapter.onPredictions(Collections.emptyList(), Collections.emptyList(), false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("no current predictions"), Host.rows(screen));
        adapter.onPredictions(Collections.emptyList(), Arrays.asList("no service tonight"), false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("no predictions"), Host.rows(screen));
    }

    @Test
    public void addBookmarkAsksForANonEmptyNicknameAndStoresTheStop() {
        Predictions screen = Host.open(Predictions.class, Host.stop("5727"));
        assertNotNull(Host.menuItem(screen, "add bookmark"));
        Host.pick(screen, "add bookmark");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText nickname = dialog.findViewById(R.id.nickname);
        Button save = dialog.findViewById(R.id.save);
        // The nickname field starts with the stop's title.
        assertEquals(TITLE, nickname.getText().toString());

        // Clearing the field disables save.
        dialog.findViewById(R.id.clear).performClick();
        assertFalse(save.isEnabled());
        nickname.setText("work");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue("closing stops its timer", shadowOf((CountDownTimer) ReflectionHelpers.getField(dialog, "timer")).isCancelled());

        BookmarkDatabase db = new BookmarkDatabase(app);
        db.open();
        assertTrue(db.hasBookmark("sf-muni", "N", "5727"));
        db.close();
        // Once the stop is bookmarked the menu no longer offers the item.
        assertNull(Host.menuItem(screen, "add bookmark"));
    }

    @Test
    public void mapOpensAMapsLinkForTheStopOnlyWithCoordinates() {
        // Without lat and lon extras the menu has no map item.
        assertNull(Host.menuItem(Host.open(Predictions.class, Host.stop("5727")), "map"));
        Predictions screen = Host.open(Predictions.class,
                Host.stop("5727").putExtra("lat", 37.7786).putExtra("lon", -122.4141));
        Host.pick(screen, "map");
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The view intent's data ends with the title's final part, spaces as %20, then
        // @latitude,longitude.
        assertTrue(map.getDataString(), map.getDataString().endsWith("q=%20Civic%20Center%20Station@37.7786,-122.4141"));
    }
}
