/*
 * Fetches the agency list through the shared transit client and turns it into two parallel arrays,
 * tags as keys and titles as values, in the same order as the agency list, which is kept for
 * getAgency. Errors go to the base class handling. A successful load clears the error and posts an
 * update to the UI thread.
 */
package com.quaralio.base;

import android.content.Context;

import java.util.List;

import api.Agency;
import api.TransitClient.AgencyListResult;
import api.TransitClient.AgencyListTask;
import api.TransitClient.AgencyListTask.AgencyListCallback;

/**
 * Fills keys with agency tags and values with agency titles, and keeps the full agency list for
 * getAgency.
 */
public class AgencyListAdapter extends StringListAdapter implements AgencyListCallback {
  private List<Agency> agencies;
  
  public AgencyListAdapter(Context context, int viewId, LoadListener listener) {
    super(context, viewId, listener);
    // Needs MuniAlertsApplication.onCreate to have set nextBus first, and this adapter is the
    // task's callback.
    new AgencyListTask(MuniAlertsApplication.nextBus, this);
  }

  public void onError(Exception e) {
    handleError(e);
  }

  public void onAgencyList(AgencyListResult result) {
    errorMessage = null;
    int len = result.agencies.size();
    keys = new String[len];
    values = new String[len];
    for (int i=0; i < len; ++i) {
      Agency agency = result.agencies.get(i);
      keys[i] = agency.getTag();
      values[i] = agency.getTitle();
    }
    agencies = result.agencies;
    postUpdate();
  }

  /**
   * Any position at or past the end gives null.
   */
  public String getKey(int pos) {
    if (pos < keys.length) {
      return keys[pos];
    }
    return null;
  }

  public Agency getAgency(int pos) {
    if (pos < agencies.size()) {
      return agencies.get(pos);
    }
    return null;
  }
}
