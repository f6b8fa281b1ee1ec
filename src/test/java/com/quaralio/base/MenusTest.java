/*
 * Checks each screen's options menu by picking its items and asserting which activity each one
 * started. Every test first builds a Host, which points the shared TransitClient at the local feed
 * and binds the service before any screen opens. assertOpens walks label and screen-name pairs on
 * one open screen, picking each label and reading the intent that pick started.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Before
    public void setUp() throws Exception {
        new Host();
    }

    /**
     * Arguments alternate label then expected class name, so an odd count would index past the end
     * on the last pair.
     */
    private static void assertOpens(Activity screen, String... labelsAndScreens) {
        for (int i = 0; i < labelsAndScreens.length; i += 2) {
            Host.pick(screen, labelsAndScreens[i]);
            // getNextStartedActivity removes the intent it returns, so each pick is checked only
            // against what it started itself; a pick that starts nothing gives null and fails with
            // a NullPointerException rather than the assertion message.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The expected name has the ".base." prefix because getShortClassName drops the
            // application package when the class lives under it.
            assertEquals(labelsAndScreens[i], ".base." + labelsAndScreens[i + 1],
                    next.getComponent().getShortClassName());
        }
    }

    @Test
    public void eachMenuOpensTheScreenItNames() {
        assertOpens(Host.open(MuniAlerts.class, null),
                "Routes", "ChooseRoute", "Agencies", "ChooseAgency", "Settings", "Settings");
        assertOpens(Host.open(ChooseAgency.class, null), "Choose route", "ChooseRoute",
                "Bookmarks", "Bookmarks", "Choose agency", "ChooseAgency", "Settings", "Settings");
        Bookmarks bookmarks = Host.open(Bookmarks.class, null);
        assertOpens(bookmarks, "Routes", "ChooseRoute", "Agencies", "ChooseAgency", "Settings", "Settings");
        // Reorder starts no activity; it shows the reorder panel on the same screen, so it is
        // checked by visibility instead of through assertOpens.
        Host.pick(bookmarks, "Reorder");
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.reorderPanel).getVisibility());
        // Predictions needs the agency, route, stop and title extras; this intent matches what
        // Host.stop("5727") builds.
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), Predictions.class)
                .putExtra("agency", "sf-muni").putExtra("route", "N").putExtra("stop", "5727")
                .putExtra("title", "N-Judah - Outbound to Ocean Beach - Civic Center Station");
        assertOpens(Host.open(Predictions.class, stop), "Routes", "ChooseRoute", "Bookmarks", "Bookmarks",
                "Agencies", "ChooseAgency", "Settings", "Settings");
        // The Settings screen is checked without a Settings item of its own.
        assertOpens(Host.open(Settings.class, null),
                "Routes", "ChooseRoute", "Bookmarks", "Bookmarks", "Agencies", "ChooseAgency");
    }
}
