/*
 * Keeps the best recent device location in one static field, shared by all instances.
 * startLocationUpdates first offers each provider's last known fix to checkLocation, then
 * subscribes this listener to each provider used. GPS is included only when useGps is true. Each
 * subscribed provider is placed in pendingProviders with a 30-second ProviderTimeout. A provider
 * leaves the set on its first fix or when its timeout ends, and once the set is empty all updates
 * are removed. getCurrentLocation returns the stored fix only while it is under five minutes old.
 */
package com.quaralio.base.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaralio.base.MuniAlertsApplication;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Tracks the device's location using the available location providers.
 */

public class LocationTracker implements LocationListener {

  /**
   * Limits how long one provider may stay pending without a fix; its finish does the same
   * bookkeeping as a first fix from that provider, minus the location check.
   */
  private static class ProviderTimeout extends CountDownTimer {

    private LocationTracker tracker;
    private String provider;

    protected ProviderTimeout(LocationTracker tracker, String provider) {
      super(30 * 1000, 1000);
      Log.d("Locations", "ProviderTimeout: starting provider=" + provider);
      this.tracker = tracker;
      this.provider = provider;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      Log.d("Locations", "ProviderTimeout.onFinish: provider=" + provider);
      tracker.pendingProviders.remove(provider);
      int size = tracker.pendingProviders.size();
      Log.d("Locations", "ProviderTimeout.onFinish:   size=" + size);
      if (size == 0) {
        tracker.stopLocationUpdates();
      }
    }
  }

  private LocationManager locationManager = null;
  private static Location lastLocation;

  /**
   * Providers still waiting for a first fix; all updates are removed when this becomes empty. An
   * empty provider list adds nothing here, and then nothing is requested either.
   */
  private HashSet<String> pendingProviders = new HashSet<>();
  private HashSet<ProviderTimeout> providerTimers = new HashSet<>();

  LocationTracker(LocationManager locationManager, boolean useGps) {
    this.locationManager = locationManager;
  }

  /**
   * Asks only for the location permissions not yet granted and does nothing when both are held;
   * the answer arrives in the caller's permission callback with request code 42.
   */
  public static void requestPermissions(Activity caller) {
    LinkedList<String> permissionsRequest = new LinkedList<>();
    for (String permission : Arrays.asList(
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION)) {
      if (ContextCompat.checkSelfPermission(caller, permission) != PackageManager.PERMISSION_GRANTED) {
        Log.d("Locations", "Need " + permission + " permission");
        permissionsRequest.add(permission);
      }
    }
    if (permissionsRequest.size() > 0) {
      String[] permissions = new String[permissionsRequest.size()];
      permissionsRequest.toArray(permissions);
      Log.i("Locations", "Requesting " + permissions);
      ActivityCompat.requestPermissions(caller, permissions, 42);
    }
  }

  /**
   * Check whether the given location has a sufficient combination of age and
   * accuracy to be considered current. If so, store for future reference.
   *
   * @param location    a Location object
   */
  synchronized void checkLocation(Location location) {
    long locationTime = location.getTime();
    Log.d("Locations",
      "checkLocation: provider=" + location.getProvider() +
        ", time=" + Long.toString(locationTime) +
        ", accuracy=" + String.valueOf(location.getAccuracy()) +
        ", lat=" + String.valueOf(location.getLatitude()) +
        ", lon=" + String.valueOf(location.getLongitude()));
    // A fix without accuracy can't be compared with the stored one, so it is not used.
    if (!location.hasAccuracy()) {
      Log.d("Locations", "checkLocation:   location doesn't support accuracy, not using");
      return;
    }
    // Age is measured against the device clock; a fix more than five minutes old is rejected
    // whatever its accuracy.
    long ageMs = new Date().getTime() - locationTime;
    if (ageMs > 5 * 60 * 1000) {
      Log.d("Locations", "checkLocation:   checked location is too old, not using");
      return;
    }
    Location current = getCurrentLocation();
    if (current == null) {
      Log.d("Locations", "checkLocation:   no current location, using checked");
      lastLocation = location;
      return;
    }
    // Take a better fix when it is newer, or when it is under 30 seconds old even if older than
    // the stored one. Example: stored fix at 50 m, new fix at 40 m and 20 s old, accepted here.
    if ((location.getAccuracy() < current.getAccuracy()) &&
      ((locationTime >= current.getTime()) || (ageMs < 30 * 1000))) {
      Log.d("Locations", "checkLocation:   location is more accurate and either newer than or at least new enough");
      lastLocation = location;
      return;
    }
    // Take a somewhat worse fix only if it is strictly newer: against a stored 50 m fix, a newer
    // 80 m fix passes because 80 < 100, while a 120 m fix falls through and is not used.
    if ((location.getAccuracy() < 2 * current.getAccuracy()) &&
      (locationTime > current.getTime())) {
      Log.d("Locations", "checkLocation:   location is accurate enough and newer");
      lastLocation = location;
      return;
    }
    Log.d("Locations", "checkLocation:   not using location");
  }

  /**
   * @return    the last saved location fix if it is valid
   */
  Location getCurrentLocation() {
    // A stored fix exactly five minutes old or older counts as absent, so checkLocation will then
    // accept any accurate, recent fix in its place.
    long minTime = new Date().getTime() - 5 * 60 * 1000; // five minutes in milliseconds
    if ((lastLocation != null) && (lastLocation.getTime() > minTime)) {
      MuniAlertsApplication.analytics.trackEvent("location", "current", lastLocation.getProvider(), 1);
      return lastLocation;
    }
    MuniAlertsApplication.analytics.trackEvent("location", "current", "(null)", 1);
    return null;
  }

  void startLocationUpdates(boolean useGps) {
    for (String provider : locationManager.getAllProviders()) {
      Log.d("Locations", "onCreate: provider=" + provider);
      try {
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
          checkLocation(location);
        } else {
          Log.d("Locations", "onCreate:   no last known location");
        }
        // Non-GPS providers are always subscribed; GPS only when useGps is set.
        if (useGps || !LocationManager.GPS_PROVIDER.equals(provider)) {
          Log.d("Locations", "onCreate:   using");
          // Updates at most every 30 seconds and only after 100 m of movement; the provider is
          // marked pending only after the request succeeds.
          locationManager.requestLocationUpdates(provider, 30 * 1000, 100, this);
          pendingProviders.add(provider);
          ProviderTimeout timer = new ProviderTimeout(this, provider);
          timer.start();
          providerTimers.add(timer);
        }
      } catch (SecurityException ex) {
        Log.w("Locations", "SecurityException encountered when checking locations");
      }
    }
  }

  void stopLocationUpdates() {
    Log.d("Locations", "stopping");
    // Removes this listener from every provider at once, including any that are still pending.
    locationManager.removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location location) {
    String provider = location.getProvider();
    Log.d("Locations", "onLocationChanged: provider=" + provider);
    checkLocation(location);
    // Removing a provider that has already left the set changes nothing, so later fixes from it
    // are still checked but cannot cause another stop.
    pendingProviders.remove(provider);
    int size = pendingProviders.size();
    Log.d("Locations", "onLocationChanged:   size=" + size);
    if (size == 0) {
      stopLocationUpdates();
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
