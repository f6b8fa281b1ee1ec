/*
 * Lists one agency's routes: the constructor starts a route-list request, and onRouteList fills
 * keys with route tags and values with route titles, in the order received, before posting the
 * update.
 */
package com.quaralio.base;

import android.content.Context;

import api.Route;
import api.TransitClient;

public class RouteListAdapter extends StringListAdapter implements
        TransitClient.RouteListTask.RouteListCallback {

    public RouteListAdapter(Context context, int textViewResource,
            AsyncAdapter.LoadListener listener, String agencyTag) {
        super(context, textViewResource, listener);
        new TransitClient.RouteListTask(MuniAlertsApplication.nextBus, this, agencyTag);
    }

    public void onRouteList(TransitClient.RouteListResult result) {
        // Clearing the error first lets a successful load replace an earlier failure.
        errorMessage = null;
        int n = result.routes.size();
        keys = new String[n];
        values = new String[n];
        for (int i = 0; i < n; i++) {
            Route route = result.routes.get(i);
            keys[i] = route.getTag();
            values[i] = route.getTitle();
        }
        postUpdate();
    }

    public void onError(Exception e) {
        handleError(e);
    }

    @Override
    public String getKey(int position) {
        // Positions past the last key give null.
        return position < keys.length ? keys[position] : null;
    }

}
