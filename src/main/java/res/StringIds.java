package res;

import com.quaralio.R;

/**
 * Ids of the app's strings, each the com.quaralio.R id of the resource with the same name.
 */
public final class StringIds {
    public static final int alert_message = R.string.alert_message;
    public static final int alert_title = R.string.alert_title;
    public static final int analytics_account = R.string.analytics_account;
    public static final int app_name = R.string.app_name;
    public static final int bookmarks = R.string.bookmarks;
    public static final int choose_agency = R.string.choose_agency;
    public static final int choose_route = R.string.choose_route;
    public static final int chooseAgency = R.string.chooseAgency;
    public static final int defaultAgency = R.string.defaultAgency;
    public static final int deleteBookmark = R.string.deleteBookmark;
    public static final int editNickname = R.string.editNickname;
    public static final int error_message = R.string.error_message;
    public static final int error_title = R.string.error_title;
    public static final int foreground_description = R.string.foreground_description;
    public static final int foreground_name = R.string.foreground_name;
    public static final int goProMessage10 = R.string.goProMessage10;
    public static final int goProMessage20 = R.string.goProMessage20;
    public static final int goProMessage40 = R.string.goProMessage40;
    public static final int goProMessage5 = R.string.goProMessage5;
    public static final int goProMessage60 = R.string.goProMessage60;
    public static final int goProTitle = R.string.goProTitle;
    public static final int keywords_url = R.string.keywords_url;
    public static final int later = R.string.later;
    public static final int menu_add_bookmark = R.string.menu_add_bookmark;
    public static final int menu_agencies = R.string.menu_agencies;
    public static final int menu_bookmarks = R.string.menu_bookmarks;
    public static final int menu_cancel_alert = R.string.menu_cancel_alert;
    public static final int menu_map = R.string.menu_map;
    public static final int menu_refresh = R.string.menu_refresh;
    public static final int menu_routes = R.string.menu_routes;
    public static final int menu_set_alert = R.string.menu_set_alert;
    public static final int menu_settings = R.string.menu_settings;
    public static final int menuAgencies = R.string.menuAgencies;
    public static final int menuReorder = R.string.menuReorder;
    public static final int menuRoutes = R.string.menuRoutes;
    public static final int menuSettings = R.string.menuSettings;
    public static final int refresh_15_seconds = R.string.refresh_15_seconds;
    public static final int refresh_30_seconds = R.string.refresh_30_seconds;
    public static final int refresh_60_seconds = R.string.refresh_60_seconds;
    public static final int refresh_never = R.string.refresh_never;
    public static final int settings = R.string.settings;
    public static final int start_bookmarks = R.string.start_bookmarks;
    public static final int start_last_prediction = R.string.start_last_prediction;
    public static final int start_routes = R.string.start_routes;
    public static final int upgrade = R.string.upgrade;
}
