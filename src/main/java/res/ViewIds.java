package res;

import com.quaralio.R;

/**
 * Ids of the app's views, each the com.quaralio.R id of the resource with the same name.
 */
public final class ViewIds {
    public static final int ad_view = R.id.ad_view;
    public static final int adView = R.id.adView;
    public static final int bookmarkPredictions = R.id.bookmarkPredictions;
    public static final int bookmarkRoute = R.id.bookmarkRoute;
    public static final int bookmarkTitle = R.id.bookmarkTitle;
    public static final int cancel = R.id.cancel;
    public static final int cancelReorder = R.id.cancelReorder;
    public static final int clear = R.id.clear;
    public static final int enable_ads = R.id.enable_ads;
    public static final int enable_analytics = R.id.enable_analytics;
    public static final int listTitle = R.id.listTitle;
    public static final int loading = R.id.loading;
    public static final int mins_away = R.id.mins_away;
    public static final int moveBottom = R.id.moveBottom;
    public static final int moveDown = R.id.moveDown;
    public static final int moveTop = R.id.moveTop;
    public static final int moveUp = R.id.moveUp;
    public static final int nickname = R.id.nickname;
    public static final int refresh_frequency = R.id.refresh_frequency;
    public static final int reorderPanel = R.id.reorderPanel;
    public static final int save = R.id.save;
    public static final int saveOrder = R.id.saveOrder;
    public static final int start_page = R.id.start_page;
    public static final int title = R.id.title;
    public static final int use_gps = R.id.use_gps;
    public static final int use_insistent_alert = R.id.use_insistent_alert;
}
