/*
 * Tests which screen the launch activity MuniAlerts moves on to: a first run with no bookmarks,
 * each start_page setting, and the dialog on the sixth run. setUp builds a Host and keeps the
 * default shared preferences, which tests seed before each launch. start() opens MuniAlerts and
 * returns the intent it started, or null.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaralio.R;
import data.BookmarkDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        new Host();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Also asserts that the splash finishes exactly when it started another screen, so null means
     * it stayed open.
     */
    private Intent start() {
        MuniAlerts splash = Host.open(MuniAlerts.class, null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(next != null, splash.isFinishing());
        return next;
    }

    private static String target(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void firstRunWithNoBookmarksShowsNoBookmarksThenChooseRoute() {
        MuniAlerts splash = Host.open(MuniAlerts.class, null);
        // The run count starts at 0 on the first launch.
        assertEquals(0, prefs.getInt("run-number", -1));
        // The splash shows the no-bookmarks notice as the content's first view, yet still moves on
        // to ChooseRoute with the launch extra, which makes that screen ask for location
        // permissions.
        TextView shown = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().startsWith("No bookmarks"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(".base.ChooseRoute", target(next));
        assertTrue(next.getBooleanExtra("launch", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensTheStartPageFromSettings() {
        BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // With a bookmark stored and no start_page set, the start screen is Bookmarks.
        db.addBookmark("sf-muni", "N", "5727", "N-Judah - Civic Center", "work");
        db.close();
        assertEquals(".base.Bookmarks", target(start()));

        prefs.edit().putString("start_page", "ROUTES").commit();
        assertEquals(".base.ChooseRoute", target(start()));

        prefs.edit().putString("start_page", "LAST_PREDICTION").commit();
        // LAST_PREDICTION with no saved stop falls back to ChooseRoute.
        assertEquals("no last prediction yet", ".base.ChooseRoute", target(start()));
        prefs.edit().putString("LAST_ROUTE", "N").putString("LAST_STOP", "5727")
                .putString("LAST_TITLE", "N-Judah - Civic Center").commit();
        // With route, stop and title saved, Predictions opens for that stop; agency is not among
        // the saved keys here, yet the intent carries sf-muni.
        Intent next = start();
        assertEquals(".base.Predictions", target(next));
        assertEquals("sf-muni", next.getStringExtra("agency"));
        assertEquals("5727", next.getStringExtra("stop"));

        // An unknown start_page value falls back to Bookmarks while a bookmark exists.
        prefs.edit().putString("start_page", "NO_SUCH_PAGE").commit();
        assertEquals(".base.Bookmarks", target(start()));
    }

    @Test
    public void sixthRunShowsGoProDialogWhoseLaterMovesOn() {
        // With 4 stored this launch is the sixth when the first counts as 0, which selects
        // goProMessage5.
        prefs.edit().putInt("run-number", 4).commit();
        MuniAlerts splash = Host.open(MuniAlerts.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.goProMessage5), shadowOf(dialog).getMessage().toString());
        // While the dialog shows, the splash neither starts a screen nor finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The positive button opens a store page through a view intent and leaves the splash open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("details?id="));

        // The negative button moves on to ChooseRoute, as there are no bookmarks here, and
        // finishes the splash.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(".base.ChooseRoute", target(shadowOf(splash).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
    }
}
