/*
 * Lists the directions of one route: the constructor starts a route-config request, and
 * onRouteConfig fills keys with direction tags and values with direction titles, in the order
 * given, then posts the update; errors go to handleError.
 */
package com.quaralio.base;

import android.content.Context;

import java.util.List;

import api.RouteConfig;
import api.TransitClient;

public class DirectionListAdapter extends StringListAdapter implements
        TransitClient.RouteConfigTask.RouteConfigCallback {

    public DirectionListAdapter(Context context, int textViewResource,
            AsyncAdapter.LoadListener listener, String agencyTag, String routeTag) {
        super(context, textViewResource, listener);
        new TransitClient.RouteConfigTask(MuniAlertsApplication.nextBus, this,
                agencyTag, routeTag);
    }

    public void onError(Exception e) {
        handleError(e);
    }

    public void onRouteConfig(RouteConfig config) {
        // Clearing the error first lets a successful load replace an earlier failure.
        errorMessage = null;
        List<RouteConfig.Direction> directions = config.getDirections();
        int count = directions.size();
        this.keys = new String[count];
        this.values = new String[count];
        for (int i = 0; i < count; i++) {
            RouteConfig.Direction direction = directions.get(i);
            keys[i] = direction.getTag();
            values[i] = direction.getTitle();
        }
        postUpdate();
    }

    @Override
    public String getKey(int position) {
        // Positions past the last key give null instead of throwing.
        return position < keys.length ? keys[position] : null;
    }

}
