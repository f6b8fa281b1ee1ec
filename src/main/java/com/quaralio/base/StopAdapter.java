package com.quaralio.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import api.RouteConfig;
import api.TransitClient;

import com.quaralio.base.service.MuniAlertsService;
import com.quaralio.base.service.MuniAlertsServiceImpl;

import java.util.List;

/*
 * An adapter subclass used to choose a stop for a route.
 */

public class StopAdapter extends StringListAdapter implements TransitClient.RouteConfigTask.RouteConfigCallback {

  private String directionTag;
  private Location location = null;
  private int bestIndex = -1;
  private double[] stopLats;
  private double[] stopLons;

  /**
   * On connect, fetches the service's current location and wakes the thread waiting in
   * onRouteConfig.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      MuniAlertsService svc = MuniAlertsService.Stub.asInterface(service);
      try {
        location = svc.getLocation();
        // Here this is the ServiceConnection itself, the same object onRouteConfig waits on.
        synchronized (this) {
          notify();
        }
      } catch (RemoteException e) {
        Log.w("StopAdapter", "onServiceConnected: error getting current location", e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
  };

  /*
   * Constructor.
   *
   * Arguments:
   *   context - android.content.Context
   *   viewId - id of the element to populate
   *   callback - function to call when content is loaded
   *   agencyTag - agency to load
   *   routeTag - route to load
   *   directionTag - tag of the route direction to use for stops
   */
  public StopAdapter(
      Context context,
      int viewId,
      LoadListener callback,
      String agencyTag,
      String routeTag,
      String directionTag) {
    super(context, viewId, callback);
    this.directionTag = directionTag;
    new TransitClient.RouteConfigTask(
      MuniAlertsApplication.nextBus,
      this,
      agencyTag,
      routeTag);

    Intent intent = new Intent(context, MuniAlertsServiceImpl.class);
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onError(Exception ex) {
    handleError(ex);
  }

  /*
   * Highlight the stop nearest to the current location.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    // bestIndex -1 matches no row. The else branch clears the colour because convertView may be a
    // recycled row that was highlighted before.
    if (bestIndex == position) {
      view.setBackgroundColor(0xDD00CCFF);
    } else {
      view.setBackgroundDrawable(null);
    }
    return view;
  }

  /*
   * Get the values we need out of the document.
   *
   * Arguments:
   *   routeConfig - fully filled-in RouteConfig object
   */
  @Override
  public void onRouteConfig(RouteConfig routeConfig) {
    errorMessage = null;
    // Pick the correct route
    List<RouteConfig.Direction> directions = routeConfig.getDirections();
    // Only the direction whose tag equals directionTag fills the arrays. With no match, the arrays
    // and bestIndex are left as they were.
    for (int j = 0, size = directions.size(); j < size; j++) {
      RouteConfig.Direction direction = directions.get(j);
      if (!directionTag.equals(direction.getTag())) {
        continue;
      }
      // Route found
      // Get the stops
      List<String> stopIds = direction.getStopTags();
      keys = new String[stopIds.size()];
      values = new String[stopIds.size()];
      stopLats = new double[stopIds.size()];
      stopLons = new double[stopIds.size()];
      // Waits up to 500 ms for the location. A notify sent before this wait starts is not kept, so
      // the wait then times out and the list uses whatever location has arrived, possibly none.
      try {
        synchronized (serviceConnection) {
          serviceConnection.wait(500);
        }
      } catch (InterruptedException ex) {
        Log.w("StopAdapter", "handleRouteConfig: wait for service connection interrupted");
      }
      // Read once so that every distance uses the same fix.
      Location loc = location;
      Location stopLoc = new Location("stop");
      float minDistance = Float.MAX_VALUE;
      for (int i = 0; i < stopIds.size(); i++) {
        RouteConfig.Stop stop = routeConfig.getStop(stopIds.get(i));
        keys[i] = stop.getTag();
        values[i] = stop.getTitle();
        stopLats[i] = stop.getLat();
        stopLons[i] = stop.getLon();
        if (loc != null) {
          stopLoc.setLatitude(stop.getLat());
          stopLoc.setLongitude(stop.getLon());
          float distance = stopLoc.distanceTo(loc);
          if (distance < minDistance) {
            minDistance = distance;
            bestIndex = i;
          }
        }
      }
      // 0.5 * 1609.344 = 804.672 m. With no location, minDistance stays at Float.MAX_VALUE, so no
      // stop is highlighted.
      if (minDistance > 0.5 * 1609.344) { // half a mile in meters
        bestIndex = -1;
      }
    }
    // unbindLocationService nulls the field, so a second call does nothing.
    unbindLocationService();
    postUpdate();
  }

  @Override
  protected synchronized void onLoadSuccess() {
    super.onLoadSuccess();
    // Select the best location
    if (bestIndex != -1) {
      MuniAlertsApplication.analytics.trackEvent("location", "mark", "best", 1);
      ((ChooseStop)getContext()).getListView().setSelection(bestIndex);
    }
  }

  protected void unbindLocationService() {
    if (serviceConnection != null) {
      getContext().unbindService(serviceConnection);
      serviceConnection = null;
    }
  }

  /**
   * stopLats and stopLons stay null until onRouteConfig finds the matching direction.
   */
  public double getStopLat(int position) {
    return stopLats[position];
  }

  public double getStopLon(int position) {
    return stopLons[position];
  }
}
