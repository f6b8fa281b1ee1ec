/*
 * Checks that the Settings screen shows its defaults, a 30-second refresh and starting with
 * bookmarks, writes each spinner and checkbox change to the default shared preferences under the
 * keys asserted here, and shows the saved choices again in a freshly opened screen.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        new Host();
    }

    @Test
    public void eachSettingIsSavedAndShownAgain() {
        Settings screen = Host.open(Settings.class, null);
        Spinner refresh = screen.findViewById(R.id.refresh_frequency);
        Spinner startPage = screen.findViewById(R.id.start_page);
        assertEquals("Refresh every 30 seconds", refresh.getSelectedItem());
        assertEquals("Start with bookmarks", startPage.getSelectedItem());
        // Position 0 of the refresh spinner saves NEVER and position 2 of the start page spinner
        // saves LAST_PREDICTION.
        refresh.setSelection(0);
        startPage.setSelection(2);
        // Spinner selection callbacks arrive through the main looper, so it has to run before the
        // preferences hold the new values.
        ShadowLooper.idleMainLooper();
        // One click on each box must leave its key false, so each starts checked.
        for (int id : new int[] { R.id.use_gps, R.id.use_insistent_alert, R.id.enable_analytics,
                R.id.enable_ads }) {
            screen.findViewById(id).performClick();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("NEVER", prefs.getString("refresh_frequency", null));
        assertEquals("LAST_PREDICTION", prefs.getString("start_page", null));
        // The default of true makes a key that was never written fail too.
        for (String key : new String[] { "use_gps", "use_insistent_alert", "enable_analytics", "enable_ads" }) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // Turning ads off also clears MuniAlertsApplication.adsEnabled at once, not only the
        // stored key.
        assertFalse("ads take effect at once", MuniAlertsApplication.adsEnabled);

        // A new screen has to read the choices back from the preferences.
        screen = Host.open(Settings.class, null);
        assertEquals("Never refresh", ((Spinner) screen.findViewById(R.id.refresh_frequency)).getSelectedItem());
        assertEquals("Start with the last prediction",
                ((Spinner) screen.findViewById(R.id.start_page)).getSelectedItem());
    }
}
