/*
 * Turns a stop prediction into a timed notification through repeated lookups. The constructor
 * starts an AlertTask, which fetches predictions on a worker thread and passes either the result
 * or the caught exception to handlePrediction or handlePredictionException. handlePrediction
 * measures how far the first usable arrival is beyond the wanted lead time. Within a minute it
 * notifies at once; otherwise it starts a WakeupTimer whose onFinish calls startLookup again, so
 * the cycle repeats with shorter waits until a notification is posted. Every notification ends
 * with service.clearAlert(), so the owning service stops counting this notifier as active; stop()
 * cancels a pending timer or lookup.
 */
package com.quaralio.base.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import api.Prediction;
import api.TransitClient;

import com.quaralio.base.MuniAlertsApplication;
import com.quaralio.base.Predictions;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.quaralio.R;

/**
 * Class used to send alerts.
 */

public class AlertNotifier {

  /**
   * Lookup and notification settings, fixed at construction; whenMsAway is the lead time in
   * milliseconds before arrival at which the user wants the alert.
   */
  private String agency;
  private String route;
  private String stop;
  private String title;
  private int whenMsAway;
  private MuniAlertsServiceImpl service = null;
  /**
   * Only the most recent timer and task are kept, which are the ones stop() can cancel.
   */
  private WakeupTimer wakeupTimer = null;
  private AlertTask alertTask = null;

  /**
   * One-shot wait between lookups; the one-second tick interval is required by CountDownTimer, but
   * ticks do nothing and only onFinish acts.
   */
  private static class WakeupTimer extends CountDownTimer {

    private AlertNotifier notifier;

    protected WakeupTimer(AlertNotifier notifier, long wakeInMs) {
      super(wakeInMs, 1000);
      Log.d("Alert", "WakeupTimer: wakeInMs=" + String.valueOf(wakeInMs));
      this.notifier = notifier;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      notifier.startLookup();
    }
  }

  /**
   * Runs the prediction request off the main thread; onPostExecute then returns to the main
   * thread, where the notifier's handlers run.
   */
  private static class AlertTask extends AsyncTask<AlertTask.AlertRequest, Void, TransitClient.PredictionResult> {

    private AlertNotifier alertNotifier;
    /**
     * Set only when the request throws one of the three caught exception types; onPostExecute
     * checks it first because the result is null in that case.
     */
    private Exception lookupException = null;

    static class AlertRequest {

      public String agency;
      public String route;
      public String stop;

      AlertRequest(String agency, String route, String stop) {
        this.agency = agency;
        this.route = route;
        this.stop = stop;
      }
    }

    AlertTask(AlertNotifier alertNotifier) {
      this.alertNotifier = alertNotifier;
    }

    @Override
    protected TransitClient.PredictionResult doInBackground(AlertRequest... args) {
      try {
        // Only the first request in args is used, so exactly one request must be passed to
        // execute.
        return MuniAlertsApplication.nextBus.getPredictions(args[0].agency, args[0].route, args[0].stop);
      } catch (IOException | SAXException | ParserConfigurationException e) {
        lookupException = e;
        return null;
      }
    }

    @Override
    protected void onPostExecute(TransitClient.PredictionResult result) {
      if (lookupException != null) {
        alertNotifier.handlePredictionException(lookupException);
      } else {
        alertNotifier.handlePrediction(result);
      }
    }
  }

  AlertNotifier(
      MuniAlertsServiceImpl service,
      String agency,
      String route,
      String stop,
      String title,
      int whenMsAway) {
    Log.d("Alert", "Alert: route=" + route + ", stop=" + stop +
        ", title=" + title + ", whenMsAway=" + String.valueOf(whenMsAway));
    this.service = service;
    this.agency = agency;
    this.route = route;
    this.stop = stop;
    this.title = title;
    this.whenMsAway = whenMsAway;
    startLookup();
  }

  /**
   * Minutes and seconds come from ms, which doAlertIn fills with whenMsAway; for ms = 150000, ss =
   * 150, mm = 2 and ss becomes 30, so the message shows the route with 2 and 30.
   */
  private void doAlert(String route, String stop, String title, long ms, long msAway) {
    Log.d("Alert", "doAlert:");
    long ss = ms / 1000;
    int mm = (int) (ss / 60);
    ss = ss % 60;
    String message = String.format(
        getText(R.string.alert_message),
        route,
        mm,
        ss);
    doNotification(getText(R.string.alert_title), getText(R.string.app_name), message);
  }

  private void doAlertIn(long n) {
    Log.i("Alert", "doAlertIn:   ms=" + String.valueOf(n));
    doAlert(route, stop, title, whenMsAway, n);
  }

  private void doNotification(String forAccessibility, String title, String message) {
    Log.d("Alert", "doNotification: notice='" + forAccessibility + "', title='" + title + "', message='" + message);
    // Tapping the notification opens Predictions for the same agency, route, stop and title.
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
    // with the latest ones.
    Intent intent = new Intent(service, Predictions.class);
    intent.putExtra("agency", agency);
    intent.putExtra("route", route);
    intent.putExtra("stop", stop);
    intent.putExtra("title", this.title);
    PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only on Android O and later. Creating a channel whose id already exists does
    // not add a second one, so repeating this on every notification is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getText(R.string.foreground_name);
      String description = getText(R.string.foreground_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel("alert", name, importance);
      channel.setDescription(description);
      notificationManager.createNotificationChannel(channel);
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
    // The preference defaults to true when unset. The repeating variant uses an explicit vibration
    // pattern: no delay, 1000 ms of vibration, then 2000 ms of pause.
    boolean repeatAlert = prefs.getBoolean("use_insistent_alert", true);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "alert")
        .setContentTitle(title)
        .setContentText(message)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setSmallIcon(MuniAlertsApplication.notificationIcon);
    if (repeatAlert) {
      builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND)
          .setVibrate(new long[]{0, 1000, 2000});
    } else {
      builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
          | NotificationCompat.DEFAULT_LIGHTS);
    }
    // The fixed id 44 makes each new alert or error replace the previous one instead of stacking.
    notificationManager.notify(44, builder.build());
    // Runs after error notifications too, so any notification ends the alert from the service's
    // point of view.
    service.clearAlert();
  }

  private void scheduleWakeup(long n) {
    long wakeInMs;
    // Wakes often near the deadline, less often when it is far away: n = 90000 gives a 15000 ms
    // wait, and n = 400000 gives 100000 ms. Callers pass n of at least 60000.
    if (n < 120 * 1000) {
      wakeInMs = 15 * 1000;
    } else {
      wakeInMs = n / 4;
    }
    wakeupTimer = new WakeupTimer(this, wakeInMs);
    wakeupTimer.start();
  }

  private String getText(int id) {
    return service.getResources().getText(id).toString();
  }

  private void startLookup() {
    alertTask = new AlertTask(this);
    alertTask.execute(new AlertTask.AlertRequest(agency, route, stop));
  }

  /**
   * n keeps the last computed value when no prediction is positive. With whenMsAway = 300000 and
   * predictions of 240 s and 600 s, the first gives −60000 and the second gives 300000, which ends
   * the loop and leads to scheduleWakeup. An empty list leaves n at −1, and the error notification
   * follows.
   */
  public void handlePrediction(TransitClient.PredictionResult results) {
    List<Prediction> predictions = results.predictions;
    long n = -1;
    for (Prediction prediction : predictions) {
      n = 1000 * prediction.getSeconds() - whenMsAway;
      if (n > 0) {
        Log.d("Alert", "handlePrediction: n=" + String.valueOf(n));
        break;
      }
    }
    if (n < 0) {
      doNotification("Alert Error", "Alert Error", "No matching predictions found.");
    } else if (n < 60 * 1000) {
      doAlertIn(n);
    } else {
      scheduleWakeup(n);
    }
  }

  public void handlePredictionException(Exception ex) {
    Log.e("Alert", "handlePredictionException:", ex);
    doNotification(
        getText(R.string.error_title),
        getText(R.string.app_name),
        getText(R.string.error_message));
  }

  /**
   * Cancels the wakeup timer and a running lookup, whose result is then dropped.
   */
  void stop() {
    Log.d("Alert", "stop");
    if (wakeupTimer != null) {
      wakeupTimer.cancel();
    }
    if (alertTask != null) {
      // Passing false lets a request already in flight finish without interrupting its thread; the
      // cancelled task's onPostExecute is not called.
      alertTask.cancel(false);
    }
  }
}
