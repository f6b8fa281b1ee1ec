package com.quaralio.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import api.TransitClient;
import com.quaralio.base.service.MuniAlertsService;
import com.quaralio.base.service.MuniAlertsServiceImpl;
import feed.FeedServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Does the host's part for the app under Robolectric: the stand-in feed, the shared client pointed
 * at it, and MuniAlertsServiceImpl bound as Android binds it.
 */
public class Host {
    private static FeedServer feed;

    public MuniAlertsServiceImpl serviceImpl;
    public MuniAlertsService service;

    public static String feedUrl() throws Exception {
        if (feed == null) {
            feed = new FeedServer(0);
        }
        return feed.getFeedUrl();
    }

    public static int feedPort() throws Exception {
        feedUrl();
        return feed.getPort();
    }

    /** A feed address on this machine where nothing listens. */
    public static String unreachableUrl() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/service/publicXMLFeed?";
        }
    }

    /** A client for the shared TransitClient, which several threads use at once, as the app's does. */
    public static DefaultHttpClient client() {
        return new DefaultHttpClient(new PoolingClientConnectionManager());
    }

    public Host() throws Exception {
        MuniAlertsApplication.nextBus = new TransitClient(feedUrl(), client());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MuniAlertsServiceImpl.class);
        serviceImpl = Robolectric.buildService(MuniAlertsServiceImpl.class, intent).create().get();
        android.os.IBinder binder = serviceImpl.onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MuniAlertsServiceImpl.class), binder);
        service = MuniAlertsService.Stub.asInterface(binder);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that this one started last. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return open(type, next);
    }

    /** The list rows once the screen's list is showing and holds at least one row. */
    public static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getVisibility() == android.view.View.VISIBLE && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    /** The item with this label in the screen's options menu, or null. */
    public static MenuItem menuItem(Activity screen, String label) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(label)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the item with this label from the screen's options menu. */
    public static void pick(Activity screen, String label) {
        MenuItem item = menuItem(screen, label);
        if (item == null) {
            throw new AssertionError("no menu item " + label);
        }
        screen.onMenuItemSelected(0, item);
    }

    /** Opens Predictions for a stop of the N line. */
    public static Intent stop(String stop) {
        return new Intent(RuntimeEnvironment.getApplication(), Predictions.class).putExtra("agency", "sf-muni").putExtra("route", "N")
                .putExtra("stop", stop).putExtra("title", PredictionsTest.TITLE);
    }
}
