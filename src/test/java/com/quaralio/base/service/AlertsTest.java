/*
 * Tests alerts from both ends: the Predictions screen's alert menu item and minutes dialog, and
 * AlertNotifier deciding from a prediction result whether to post notification 44, wait or report.
 * Host binds MuniAlertsServiceImpl, so host.service reports whether an alert is set and
 * host.serviceImpl can be handed straight to AlertNotifier. posted reads what is showing under
 * that id, and notified posts from a made-up result.
 */
package com.quaralio.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import api.Prediction;
import api.TransitClient;
import com.quaralio.base.Host;
import com.quaralio.base.Predictions;
import data.BookmarkDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs onPrepareOptionsMenu as well, as the framework does before showing a menu, because the
     * second item's title switches between "set alert" and "cancel alert".
     */
    private static String alertItem(Predictions screen) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.getItem(1).getTitle().toString();
    }

    private static EditText openMinsAway(Predictions screen) {
        Host.pick(screen, "set alert");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.mins_away);
    }

    @Test
    public void setAlertIsPrefilledSavedHandedToTheServiceAndThenCancelled() throws Exception {
        BookmarkDatabase db = new BookmarkDatabase(app);
        db.open();
        // 7 * 60000 = 420000 ms are stored, which the dialog later shows as "7".
        db.saveAlert("sf-muni", "N", "5727", 7 * 60000);
        Predictions screen = Host.open(Predictions.class, Host.stop("5727"));
        // Waits on the main looper until the screen shows no alert set.
        Host.waitFor(() -> alertItem(screen).equals("set alert"));

        EditText minutes = openMinsAway(screen);
        assertEquals("7", minutes.getText().toString());
        // With no minutes, save keeps the dialog open and sets nothing.
        minutes.setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertTrue("no minutes: the dialog stays open", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(host.service.hasAlert());
        minutes.setText("3");
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        // The 3 minutes are stored as 180000 ms and also handed to the service.
        assertEquals(3 * 60000, db.getAlertMillis("sf-muni", "N", "5727"));
        assertTrue(host.service.hasAlert());
        assertEquals("cancel alert", alertItem(screen));

        // Host.pick skips onPrepareOptionsMenu, so the item still carries its "set alert" title;
        // picked while an alert is set, it cancels it.
        Host.pick(screen, "set alert");
        assertFalse(host.service.hasAlert());
        assertEquals("set alert", alertItem(screen));
        // Reopening the dialog shows the last saved minutes.
        assertEquals("3", openMinsAway(screen).getText().toString());
        db.close();
    }

    /** The alert notification that is showing, or null. */
    private Notification posted() {
        // 44 is the id the notifier posts under in these tests.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(44);
    }

    /**
     * cancelAll first, so posted() returns only what this call posts; each seconds value becomes a
     * "to Downtown" prediction and handlePrediction runs on the result in this thread.
     */
    private Notification notified(int whenMsAway, Integer... seconds) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AlertNotifier notifier = new AlertNotifier(host.serviceImpl, "sf-muni", "N", "5727", "title", whenMsAway);
        Prediction[] predictions = Arrays.stream(seconds).map(s -> new Prediction("to Downtown", s, false))
                .toArray(Prediction[]::new);
        notifier.handlePrediction(new TransitClient.PredictionResult(Arrays.asList(predictions),
                Collections.emptyList(), false));
        return posted();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notifierAlertsNowWaitsOrReportsWhenNoBusMatches() throws Exception {
        host.service.setAlert("sf-muni", "N", "5727", "title", 120000);
        // With a 2-minute alert and buses at 30, 150 and 700 seconds, a notification posts at once
        // and the service's alert is cleared.
        assertEquals("N arrives in 2 min 0 sec", text(notified(120000, 30, 150, 700)));
        assertFalse("a posted alert clears the service's alert", host.service.hasAlert());

        // A single bus ten minutes out with a 2-minute alert posts nothing.
        assertNull("ten minutes out it only schedules a wake-up", notified(120000, 600));
        // No predictions, or a 10-minute alert with buses only at 1 and 5 minutes, both post the
        // no-match text.
        assertEquals("No matching predictions found.", text(notified(120000)));
        assertEquals("No matching predictions found.", text(notified(600000, 60, 300)));

        AlertNotifier notifier = new AlertNotifier(host.serviceImpl, "sf-muni", "N", "5727", "title", 60000);
        // A failed lookup posts an error whose tap opens Predictions.
        notifier.handlePredictionException(new java.io.IOException());
        Notification error = posted();
        assertEquals("Could not get predictions for the alert.", text(error));
        assertEquals(".base.Predictions", shadowOf(error.contentIntent).getSavedIntent().getComponent().getShortClassName());

        // A second failing notifier replaces notification 44, and its tap must carry stop 4448
        // rather than the earlier stop.
        new AlertNotifier(host.serviceImpl, "sf-muni", "N", "4448", "title", 60000).handlePredictionException(new java.io.IOException());
        error = posted();
        assertEquals("a later alert opens its own stop", "4448", shadowOf(error.contentIntent).getSavedIntent().getStringExtra("stop"));
    }

    @Test
    public void aStoppedAlertPostsNothingWhenItsLookupReturns() throws Exception {
        // A real single-thread executor replaces the AsyncTask one so the lookup runs on its own
        // thread; awaitTermination waits for it, idling then delivers its result, and because
        // stop() ran first nothing posts. 86400000 ms is one day.
        ExecutorService lookups = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        new AlertNotifier(host.serviceImpl, "sf-muni", "N", "5727", "title", 86400000).stop();
        lookups.shutdown();
        assertTrue(lookups.awaitTermination(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertNull(posted());
    }
}
