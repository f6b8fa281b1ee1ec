/*
 * Shows arrival predictions for one agency, route and stop as text lines and fetches them again on
 * a timer. The constructor reads the refresh interval and starts the first fetch; results come
 * back through onPredictions or onError. onLoadSuccess copies lines into the list and starts the
 * one-shot RefreshTimer, whose finish calls refresh, which stops the timer, signals a new load and
 * fetches again. The running flag keeps startRefresh from restarting a countdown already under
 * way.
 */
package com.quaralio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;

import api.Prediction;
import api.TransitClient;

/**
 * PredictionsAdapter is the list view adapter for Predictions.
 */
public class PredictionsAdapter extends AsyncAdapter implements
        TransitClient.PredictionTask.PredictionCallback {

    /**
     * One-shot countdown of the full interval; the one-second ticks do nothing and only onFinish
     * matters.
     */
    private static class RefreshTimer extends CountDownTimer {

        private PredictionsAdapter owner;

        protected RefreshTimer(PredictionsAdapter owner, int timeout) {
            super(timeout, 1000);
            this.owner = owner;
        }

        @Override
        public void onFinish() {
            owner.refresh();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    private String agency;
    private String route;
    private String stop;
    private String[] lines;
    private int[] timesSeconds;
    /**
     * True while refreshTimer counts; stopRefresh clears it, including from refresh, so the next
     * onLoadSuccess can start it again.
     */
    private boolean running;
    private RefreshTimer refreshTimer;
    private int refreshMillis;

    public PredictionsAdapter(Context context, int textViewResource,
            AsyncAdapter.LoadListener listener, String agencyTag, String routeTag,
            String stopTag) {
        super(context, textViewResource, listener);
        this.running = false;
        this.agency = agencyTag;
        this.route = routeTag;
        this.stop = stopTag;
        // set refresh frequency
        SharedPreferences pMgr = PreferenceManager
                .getDefaultSharedPreferences(context);
        Settings.RefreshFrequency pref = Settings.RefreshFrequency
                .valueOf(pMgr.getString(
                        "refresh_frequency",
                        Settings.RefreshFrequency.SECONDS_30
                                .toString()));
        // A value of zero or less leaves refreshTimer null, which disables refresh, and leaves
        // refreshMillis at 0.
        if (pref.getIntervalMillis() > 0) {
            this.refreshMillis = pref.getIntervalMillis();
            this.refreshTimer = new RefreshTimer(this, this.refreshMillis);
        }
        fetch();
    }

    private void fetch() {
        // The task reports back to this adapter through the PredictionCallback methods.
        new TransitClient.PredictionTask(MuniAlertsApplication.nextBus, this, agency, route, stop);
    }

    private void startRefresh() {
        if (refreshTimer != null) {
            if (!running) {
                this.refreshTimer.start();
                running = true;
            }
        }
    }

    private void stopRefresh() {
        if (refreshTimer != null) {
            this.refreshTimer.cancel();
            this.running = false;
        }
    }

    public void onPredictions(List<Prediction> predictions,
            List<String> messages, boolean isError) {
        // refreshMillis is 0 here when refresh is disabled.
        MuniAlertsApplication.analytics.trackPageView("/" + agency + "/predictions/"
                + route + "/" + stop + "?refresh=" + String.valueOf(refreshMillis));
        int predictionsCount = predictions.size();
        int messagesCount = messages.size();
        // Cases in order: error, nothing at all, messages but no predictions (messages are then
        // not shown), then the full layout.
        if (isError) {
            this.lines = new String[] { "error getting predictions, route changes?" };
            this.timesSeconds = new int[0];
        } else if (predictionsCount + messagesCount == 0) {
            this.lines = new String[] { "no current predictions" };
            this.timesSeconds = new int[0];
        } else if (predictionsCount == 0) {
            this.lines = new String[] { "no predictions" };
            this.timesSeconds = new int[0];
        } else {
            // One line per prediction, a timestamp line, a "Messages:" header, then one line per
            // message. E.g. predictions of 125 s east and 30 s west with one message give five
            // lines: "2m 5s - east", "0m 30s - west", "updated at ...", "Messages:", then the
            // message.
            this.lines = new String[predictionsCount + messagesCount + 2];
            this.timesSeconds = new int[predictionsCount];
            for (int i = 0; i < predictionsCount; i++) {
                Prediction prediction = predictions.get(i);
                timesSeconds[i] = prediction.getSeconds();
                int mm = prediction.getSeconds() / 60;
                int ss = prediction.getSeconds() % 60;
                lines[i] = String.valueOf(mm) + "m " + String.valueOf(ss)
                        + "s - " + prediction.getDirection();
            }
            // hh with aa gives 12-hour time followed by an AM/PM marker.
            lines[predictionsCount] = "updated at "
                    + DateFormat.format("hh:mm:ss aa", new Date())
                            .toString();
            lines[predictionsCount + 1] = "Messages:";
            for (int i = predictionsCount + 2; i < lines.length; i++)
                lines[i] = messages.get(i - predictionsCount - 2);
            postUpdate();
            return;
        }
        postUpdate();
    }

    public void onError(Exception e) {
        handleError(e);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are display only and cannot be clicked.
        return false;
    }

    /**
     * Fills the list with the prediction lines and starts the refresh timer.
     */
    @Override
    protected synchronized void onLoadSuccess() {
        clear();
        for (int i = 0, n = lines.length; i < n; i++)
            add(lines[i]);
        startRefresh();
    }

    protected void onPause() {
        stopRefresh();
    }

    protected void onResume() {
        startRefresh();
    }
    
    public void refresh() {
        // Also called by the timer; stopping first resets running so the next successful load
        // restarts the countdown.
        stopRefresh();
        listener.onLoadStart();
        fetch();
    }

}
