/*
 * Stand-in for the analytics service's tracker (no analytics server can be reached here): it keeps
 * the session's hits and hands them to the log on dispatch, or when the dispatch period has passed.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> hits = new ArrayList<>();
    private String account;
    private long dispatchPeriodMillis;
    private long lastDispatch;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void startSession(String account, int dispatchPeriod, Context context) {
        this.account = account;
        this.dispatchPeriodMillis = dispatchPeriod * 1000L;
        this.lastDispatch = System.currentTimeMillis();
    }

    public void trackEvent(String category, String action, String label, int value) {
        record("event " + category + "/" + action + "/" + label + "=" + value);
    }

    public void trackPageView(String path) {
        record("page " + path);
    }

    private synchronized void record(String hit) {
        if (account == null) {
            return;
        }
        hits.add(hit);
        if (System.currentTimeMillis() - lastDispatch >= dispatchPeriodMillis) {
            dispatch();
        }
    }

    public synchronized void dispatch() {
        for (String hit : hits) {
            Log.i("GoogleAnalyticsTracker", account + ": " + hit);
        }
        hits.clear();
        lastDispatch = System.currentTimeMillis();
    }

    public synchronized void stopSession() {
        dispatch();
        account = null;
    }
}
