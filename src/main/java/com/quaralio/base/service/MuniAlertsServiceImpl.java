/*
 * Android service that owns one LocationTracker and at most one active AlertNotifier, and exposes
 * both through the MuniAlertsService binder. onCreate reads the GPS preference, builds the tracker
 * and starts an IdleTimer, which calls checkForShutdown every 30 seconds. The service stops itself
 * when no alert is set and more than 90 seconds have passed since the last activity. getLocation,
 * setAlert and onStart count as activity; startTracking, clearAlert and hasAlert do not. onDestroy
 * removes location updates and stops any alert.
 */
package com.quaralio.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

/*
 * Alert service.
 */

public class MuniAlertsServiceImpl extends Service {

  private LocationTracker locationTracker = null;
  private AlertNotifier alertNotifier = null;
  private IdleTimer idleTimer;
  private long lastActivityTime = new Date().getTime();
  /**
   * Id of the latest start request; stays −1 when clients only bind.
   */
  private int startId = -1;

  boolean useGps = false;

  private static class IdleTimer extends CountDownTimer {

    private MuniAlertsServiceImpl service;

    protected IdleTimer(MuniAlertsServiceImpl service) {
      super(30 * 1000, 1000);
      this.service = service;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    /**
     * Restarting after each finish makes the one-shot CountDownTimer repeat every 30 seconds until
     * onDestroy cancels it.
     */
    @Override
    public void onFinish() {
      service.checkForShutdown();
      start();
    }
  }

  private final MuniAlertsService.Stub binder = new MuniAlertsService.Stub() {

    @Override
    public void startTracking() {
      locationTracker.startLocationUpdates(useGps);
    }

    @Override
    public Location getLocation() {
      lastActivityTime = new Date().getTime();
      return locationTracker.getCurrentLocation();
    }

    @Override
    public void setAlert(String agency, String route, String stop, String title, int whenMsAway) {
      lastActivityTime = new Date().getTime();
      startAlert(agency, route, stop, title, whenMsAway);
    }

    @Override
    public void clearAlert() {
      // Cancels the notifier's pending timer or lookup before dropping it, unlike the
      // package-level clearAlert below.
      if (alertNotifier != null) {
        alertNotifier.stop();
      }
      alertNotifier = null;
    }

    @Override
    public boolean hasAlert() {
      return alertNotifier != null;
    }
  };

  private void startAlert(String agency, String route, String stop, String title, int whenMsAway) {
    // Stops the previous notifier first, so only one lookup or timer chain runs at a time.
    if (alertNotifier != null) {
      alertNotifier.stop();
    }
    alertNotifier = new AlertNotifier(this, agency, route, stop, title, whenMsAway);
  }

  /**
   * Called by AlertNotifier after it posts a notification; the notifier has nothing pending then,
   * so the reference is simply dropped.
   */
  void clearAlert() {
    alertNotifier = null;
  }

  protected void checkForShutdown() {
    long nowTime = new Date().getTime();
    // Checked every 30 seconds, so stopping happens 90 to 120 seconds after the last activity:
    // with activity at 0, the check at 90 s fails because now is not past the cutoff, and the
    // check at 120 s stops.
    long shutdownTime = lastActivityTime + 90 * 1000; // 90 seconds in milliseconds
    Log.d(
        "MuniLocationServiceImpl",
        "checkForShutdown: alert set=" + String.valueOf(alertNotifier != null) +
        ", now=" + String.valueOf(nowTime) +
        ", cutoff=" + String.valueOf(shutdownTime));
    if (alertNotifier != null) {
      return;
    }
    if (nowTime > shutdownTime) {
      Log.d("MuniLocationServiceImpl", "checkForShutdown:   requesting stop");
      // Passing startId ends the service only if no newer start request has arrived. Clients still
      // bound keep it alive until they unbind.
      stopSelf(startId);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d("MuniLocationServiceImpl", "onBind: intent=" + intent.toString());
    return binder;
  }

  @Override
  public void onCreate() {
    Log.d("MuniLocationServiceImpl", "onCreate");
    super.onCreate();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    useGps = prefs.getBoolean("use_gps", true);
    locationTracker = new LocationTracker(locationManager, useGps);
    idleTimer = new IdleTimer(this);
    idleTimer.start();
  }

  @Override
  public void onDestroy() {
    Log.d("MuniLocationServiceImpl", "onDestroy");
    idleTimer.cancel();
    idleTimer = null;
    if (locationTracker != null) {
      locationTracker.stopLocationUpdates();
    }
    if (alertNotifier != null) {
      alertNotifier.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    lastActivityTime = new Date().getTime();
    super.onStart(intent, startId);
    // Kept for stopSelf in checkForShutdown; lastActivityTime is refreshed above so a new start
    // postpones shutdown.
    this.startId = startId;
  }
}
