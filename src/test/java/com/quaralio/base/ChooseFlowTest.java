/*
 * Walks the choose screens in order (agency, route, direction, stop) against the feed that Host
 * serves, checking each list's rows, its title and the intent a click starts. ChooseAgency saves
 * the picked agency in default preferences, and ChooseRoute falls back on that when it gets no
 * agency extra. The stop tests plant a last-known network fix and start tracking on the host's
 * service before the screen opens, so the nearest stop within half a mile is highlighted.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class ChooseFlowTest {
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The host is kept because openStops needs its service.
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.listTitle)).getText().toString();
    }

    /**
     * Clicks a row and returns the intent that the click started.
     */
    private static Intent click(Activity screen, int position) {
        shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void chooseAgencyListsTheFeedsAgenciesAndSavesThePickedOne() {
        ChooseAgency screen = Host.open(ChooseAgency.class, null);
        // Rows are agency titles in feed order, so position 1 is AC Transit.
        assertEquals(Arrays.asList("San Francisco Muni", "AC Transit"), Host.rows(screen));
        assertEquals("Choose agency", title(screen));
        Intent next = click(screen, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("actransit", prefs.getString("LAST_AGENCY", null));
        assertEquals("AC Transit", prefs.getString("LAST_AGENCY_TITLE", null));
        assertEquals(".base.ChooseRoute", next.getComponent().getShortClassName());
        assertEquals("actransit", next.getStringExtra("agency"));
        assertEquals("AC Transit", next.getStringExtra("title"));
    }

    @Test
    public void chooseRouteTakesTheAgencyFromExtraThenSavedThenDefaultAndStartsTracking() {
        // With no extras and nothing saved, the route list is sf-muni's.
        ChooseRoute screen = Host.open(ChooseRoute.class, null);
        assertEquals(Arrays.asList("N-Judah", "38-Geary"), Host.rows(screen));
        assertEquals("Routes", title(screen));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Opening the route screen registers a location listener.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Intent next = click(screen, 0);
        assertEquals(".base.ChooseDirection", next.getComponent().getShortClassName());
        assertEquals("N", next.getStringExtra("route"));
        assertEquals("N-Judah", next.getStringExtra("title"));

        // commit writes before returning, so the next screen reads the saved agency.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LAST_AGENCY", "actransit")
                .putString("LAST_AGENCY_TITLE", "AC Transit").commit();
        screen = Host.open(ChooseRoute.class, null);
        assertEquals(Arrays.asList("51A"), Host.rows(screen));
        assertEquals("AC Transit", title(screen));

        // The extras win over the agency saved in the step before.
        screen = Host.open(ChooseRoute.class, new Intent(app, ChooseRoute.class)
                .putExtra("agency", "sf-muni").putExtra("title", "Muni"));
        assertEquals(Arrays.asList("N-Judah", "38-Geary"), Host.rows(screen));
        assertEquals("Muni", title(screen));
    }

    @Test
    public void chooseDirectionListsUiDirectionsAndGrowsTheTitle() {
        ChooseDirection screen = Host.open(ChooseDirection.class, new Intent(app, ChooseDirection.class)
                .putExtra("agency", "sf-muni").putExtra("route", "N").putExtra("title", "N-Judah"));
        assertEquals(Arrays.asList("Outbound to Ocean Beach", "Inbound to Downtown"), Host.rows(screen));
        Intent next = click(screen, 1);
        assertEquals(".base.ChooseStop", next.getComponent().getShortClassName());
        // The direction extra is the tag, while the title joins the route title and the direction
        // title with ' - '.
        assertEquals("N__IB1", next.getStringExtra("direction"));
        assertEquals("N-Judah - Inbound to Downtown", next.getStringExtra("title"));
    }

    private ChooseStop openStops(double lat, double lon, float accuracy) throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is planted as the network provider's last-known location before startTracking
        // runs, so tracking can pick it up.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        host.service.startTracking();
        return Host.open(ChooseStop.class, new Intent(app, ChooseStop.class).putExtra("agency", "sf-muni")
                .putExtra("route", "N").putExtra("direction", "N__OB1")
                .putExtra("title", "N-Judah - Outbound to Ocean Beach"));
    }

    private static boolean highlighted(ChooseStop screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        Object background = list.getAdapter().getView(position, null, list).getBackground();
        // A row counts as highlighted only when its background is a ColorDrawable of exactly this
        // color.
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0xDD00CCFF;
    }

    @Test
    public void chooseStopListsStopsInOrderAndMarksTheNearestWithinHalfAMile() throws Exception {
        ShadowLog.clear();
        // This fix is about 0.03 miles from Civic Center Station at 37.7786, -122.4141, so that
        // stop, at index 2, is the one marked.
        ChooseStop screen = openStops(37.7790, -122.4140, 50);
        assertEquals(Arrays.asList("Embarcadero Station", "Powell Station", "Civic Center Station",
                "Church St & Duboce Ave", "Judah St & 19th Ave"), Host.rows(screen));
        assertTrue(highlighted(screen, 2));
        assertFalse(highlighted(screen, 1));
        // Marking the nearest stop logs a location/mark analytics event.
        assertTrue(ShadowLog.getLogsForTag("MuniAlertsApplication").stream()
                .anyMatch(log -> log.msg.startsWith("trackEvent: category=location, action=mark")));
        Intent next = click(screen, 2);
        assertEquals(".base.Predictions", next.getComponent().getShortClassName());
        assertEquals("5727", next.getStringExtra("stop"));
        assertEquals("N-Judah - Outbound to Ocean Beach - Civic Center Station", next.getStringExtra("title"));
        // The click passes the chosen stop's coordinates on as the lat and lon extras.
        assertEquals(37.7786, next.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(-122.4141, next.getDoubleExtra("lon", 0), 1e-4);

        // a fix more than half a mile from every stop marks none
        screen = openStops(37.80, -122.30, 10);
        // Waits for the list to fill before checking that none of the five rows is highlighted.
        Host.rows(screen);
        for (int i = 0; i < 5; i++) {
            assertFalse(highlighted(screen, i));
        }
    }
}
