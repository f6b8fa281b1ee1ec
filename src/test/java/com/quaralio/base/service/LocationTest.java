/*
 * Tests LocationTracker's choice of the best recent fix and its provider listeners, the service's
 * idle shutdown, and the permission request from the first screen after launch. setUp clears the
 * static lastLocation so a fix kept by one test cannot carry into the next.
 */
package com.quaralio.base.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.quaralio.base.Bookmarks;
import com.quaralio.base.ChooseRoute;
import com.quaralio.base.Host;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Host host;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ReflectionHelpers.setStaticField(LocationTracker.class, "lastLocation", null);
    }

    /**
     * Same coordinates every time; only provider, accuracy and age, set as now minus ageMs, vary.
     */
    private static Location fix(String provider, float accuracy, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(37.78);
        location.setLongitude(-122.41);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void keepsTheBestRecentFix() {
        LocationTracker tracker = new LocationTracker(locations, true);
        // Six minutes old is past the five-minute limit, so nothing is kept.
        tracker.checkLocation(fix("gps", 5, 6 * 60000));
        assertNull("older than five minutes", tracker.getCurrentLocation());
        Location first = fix("network", 50, 60000);
        tracker.checkLocation(first);
        assertSame(first, tracker.getCurrentLocation());
        // A gps fix of 20 m, two minutes old, loses to the 50 m network fix one minute old.
        tracker.checkLocation(fix("gps", 20, 120000));
        assertSame("more accurate but older", first, tracker.getCurrentLocation());
        Location newer = fix("network", 80, 10000);
        tracker.checkLocation(newer);
        // 80 m is under twice 50 m (100 m) and the fix is newer, so it replaces the first.
        assertSame("less than twice as coarse and newer", newer, tracker.getCurrentLocation());
        tracker.checkLocation(fix("network", 160, 1000));
        // 160 m is twice 80 m, so it is refused although newer.
        assertSame("twice as coarse", newer, tracker.getCurrentLocation());
        Location best = fix("gps", 10, 20000);
        tracker.checkLocation(best);
        // 10 m at 20 s old beats the 10 s old fix because it is more accurate and under 30 seconds
        // older.
        assertSame("more accurate, older but under 30 s", best, tracker.getCurrentLocation());
        Location noAccuracy = fix("network", 0, 0);
        noAccuracy.removeAccuracy();
        tracker.checkLocation(noAccuracy);
        // A fix with no accuracy never replaces the kept one.
        assertSame("no accuracy", best, tracker.getCurrentLocation());
    }

    @Test
    public void tracksTheProvidersUntilEachHasAnsweredOrTimedOut() {
        LocationTracker tracker = new LocationTracker(locations, false);
        // With false only network and passive get listeners, not gps.
        tracker.startLocationUpdates(false);
        assertTrue("GPS only when allowed", shadowOf(locations).getLocationUpdateListeners("gps").isEmpty());
        assertFalse(shadowOf(locations).getLocationUpdateListeners("network").isEmpty());
        // After network answers a listener stays for passive; after passive every listener is
        // gone.
        tracker.onLocationChanged(fix("network", 30, 0));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        tracker.onLocationChanged(fix("passive", 30, 0));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        tracker.startLocationUpdates(true);
        assertFalse(shadowOf(locations).getLocationUpdateListeners("gps").isEmpty());
        tracker.onLocationChanged(fix("gps", 30, 0));
        // gps answers and 31 seconds of looper time let the rest time out.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("the rest timed out", shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void serviceStopsItselfWhenIdleWithNoAlert() throws Exception {
        // A freshly created service counts as active, so it keeps running.
        host.serviceImpl.checkForShutdown();
        assertFalse(shadowOf(host.serviceImpl).isStoppedBySelf());
        // lastActivityTime of 0 makes it look idle; it is reset again after setAlert so only the
        // alert can keep the service running.
        ReflectionHelpers.setField(host.serviceImpl, "lastActivityTime", 0L);
        host.service.setAlert("sf-muni", "N", "5727", "title", 60000);
        ReflectionHelpers.setField(host.serviceImpl, "lastActivityTime", 0L);
        host.serviceImpl.checkForShutdown();
        assertFalse("an alert keeps it running", shadowOf(host.serviceImpl).isStoppedBySelf());
        host.service.clearAlert();
        // With the alert cleared and still idle, the service stops itself.
        host.serviceImpl.checkForShutdown();
        assertTrue(shadowOf(host.serviceImpl).isStoppedBySelf());
    }

    @Test
    public void theFirstScreenAfterLaunchAsksForLocationPermissions() {
        // Each screen opened with the launch extra asks for coarse and fine location under request
        // code 42, and opened without it asks for nothing.
        for (Class<? extends Activity> first : java.util.List.of(ChooseRoute.class, Bookmarks.class)) {
            Activity screen = Host.open(first, new Intent(RuntimeEnvironment.getApplication(), first)
                    .putExtra("launch", true));
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(42, request.requestCode);
            assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
            assertNull(shadowOf(Host.open(first, null)).getLastRequestedPermission());
        }
    }
}
