package res;

import com.quaralio.R;

/**
 * Ids of the app's layouts, each the com.quaralio.R id of the resource with the same name.
 */
public final class LayoutIds {
    public static final int bookmark_view = R.layout.bookmark_view;
    public static final int bookmarks = R.layout.bookmarks;
    public static final int menu_list = R.layout.menu_list;
    public static final int mins_away_dialog = R.layout.mins_away_dialog;
    public static final int nickname_dialog = R.layout.nickname_dialog;
    /** Resource file names are lower case only: the layout is no_bookmarks. */
    public static final int noBookmarks = R.layout.no_bookmarks;
    public static final int predictions = R.layout.predictions;
    public static final int settings = R.layout.settings;
    public static final int splash = R.layout.splash;
}
