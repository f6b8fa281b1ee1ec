/*
 * Shows arrival predictions for one stop and lets the user bookmark it, set or cancel an arrival
 * alert, refresh, or jump to other screens and a map. Agency, route, stop, title and optional
 * coordinates come from the launching intent's extras, and the route and stop are also saved as
 * the last ones viewed. The list comes from a PredictionsAdapter that this activity pauses and
 * resumes along with its own lifecycle. Alerts go through a bound service that connects
 * asynchronously, so service may be null. Each alert is also stored in the bookmark database so
 * the alert dialog can show the current value.
 */
package com.quaralio.base;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.quaralio.base.service.MuniAlertsService;
import com.quaralio.base.service.MuniAlertsServiceImpl;

import data.BookmarkDatabase;
import ui.BaseActivity;
import com.quaralio.R;

public class Predictions extends BaseActivity implements NicknameDialog.NicknameListener,
    MinsAwayDialog.MinsAwayListener, AsyncAdapter.LoadListener {
  private static final String TAG = "Predictions";

  private BookmarkDatabase alarms;
  private String agency;
  private String route;
  private String stop;
  private String title;
  private double latitude = 0; // 0 means not available
  private double longitude = 0; // 0 means not available

  /* alarm functionality */
  private ServiceConnection connection = new ServiceConnection() {
    // Runs some time after bindService in onResume, and until then service stays null.
    public void onServiceConnected(ComponentName className, IBinder service) {
      Predictions.this.service = MuniAlertsService.Stub.asInterface(service);
    }
    public void onServiceDisconnected(ComponentName className) {
      service = null;
    }
  };

  MuniAlertsService service = null;
  /**
   * Cached result of the last hasAlert query. onPrepareOptionsMenu refreshes it, and menu item 1
   * uses it to choose between cancelling and setting an alert.
   */
  private boolean alertSet = false;

  @Override
  public boolean hasNickname() { 
    return false;
  }

  @Override
  public void onCancel() { }

  @Override
  public void saveNickname(long id, String nickname) {
    // The id argument is not used. The bookmark is keyed by the stop this screen shows and labeled
    // with the chosen nickname.
    alarms.addBookmark(agency, route,
	    stop, title, nickname);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // handle database of bookmarked alarms
    alarms = new BookmarkDatabase(this);
    // Opened before anything else because the menu and dialog callbacks query it. It is closed in
    // onDestroy.
    alarms.open();

    // get parameters sent with the intent
    Intent i = getIntent();
    if (i != null) {
      Bundle b = i.getExtras();
      if (b != null) {
        agency = b.getString("agency");
        route = b.getString("route");
        stop = b.getString("stop");
        title = b.getString("title");
        if (b.containsKey("lat")) {
          latitude = b.getDouble("lat");
        }
        if (b.containsKey("lon")) {
          longitude = b.getDouble("lon");
        }
      }
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Writes only when the route or the stop differs from the saved pair. The title is stored
    // alongside but is not compared.
    if (!route.equals(prefs.getString("LAST_ROUTE", null)) ||
        !stop.equals(prefs.getString("LAST_STOP", null))) {
      // save the latest route/stop to preferences
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("LAST_ROUTE", route);
      editor.putString("LAST_STOP", stop);
      editor.putString("LAST_TITLE", title);
      editor.commit();
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.predictions);

    TextView view = (TextView) findViewById(R.id.title);
    view.setText(title);

    // The adapter reports its loading state back through this activity as its LoadListener.
    setListAdapter(new PredictionsAdapter(this, 
          android.R.layout.simple_list_item_1,
          this,
          agency, route, stop));

    AdView adView = (AdView) findViewById(R.id.ad_view);
    ((MuniAlertsApplication)getApplication()).showAdWithTitle(adView, title);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the nickname dialog used for bookmarking, and id 3 is the minutes-away dialog used
    // for alerts.
    switch (id) {
      case 2:
        return new NicknameDialog(this, this);
      case 3:
        return new MinsAwayDialog(this, this);
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    menu.add(0, 0, 0, R.string.menu_routes); 
    menu.add(0, 1, 0, R.string.menu_set_alert);
    menu.add(0, 2, 0, R.string.menu_refresh);
    if (!alarms.hasBookmark(agency, route, stop)) {
      menu.add(0, 3, 0, R.string.menu_add_bookmark);
    }
    menu.add(0, 4, 0, R.string.menu_bookmarks);
    menu.add(0, 6, 0, R.string.menu_agencies);
    // A coordinate of exactly 0 counts as missing, so the map item needs both to be nonzero.
    if (latitude != 0 && longitude != 0) {
      menu.add(0, 7, 0, R.string.menu_map);
    }
    menu.add(0, 5, 0, R.string.menu_settings);
    
    return true;
  }

  @Override
  protected void onDestroy() {
    alarms.close();
    super.onDestroy();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    Intent intent;

    switch (item.getItemId()) {
      case 0:
        intent = new Intent(this, ChooseRoute.class);
        startActivity(intent);
        break;
      case 1:
        try {
          // Cancels only when the service is bound and the last hasAlert check found an alert.
          // Otherwise, including while unbound, the minutes dialog opens, and onSave drops the
          // choice if the service is still missing.
          if (service != null && alertSet) {
            service.clearAlert();
          } else {
            showDialog(3);
          }
        } catch (RemoteException e) {
           Log.w(TAG, "onMenuItemSelected: clearAlert excepted", e);
        }
        break;
      case 2:
        PredictionsAdapter adapter = (PredictionsAdapter)getListAdapter();
        adapter.refresh();
        break;
      case 3:
        // Checked again because the menu may have been built before the stop was bookmarked.
        if (!alarms.hasBookmark(agency, route, stop)) {
          showDialog(2);
        }
        break;
      case 5:
        intent = new Intent(this, Settings.class);
        startActivity(intent);
        break;
      case 4:
        intent = new Intent(this, Bookmarks.class);
        startActivity(intent);
        break;
      case 6:
        intent = new Intent(this, ChooseAgency.class);
        startActivity(intent);
        break;
      case 7:
        // For example, the title "N Judah - Church St" gives " Church St" after the last dash.
        // With no dash, lastIndexOf returns -1 and the whole title is used. The result is
        // URI-encoded and joined with the coordinates into a map query.
        int dash = title.lastIndexOf('-');
        String stopTitle = title.substring(dash+1);
        stopTitle = Uri.encode(stopTitle);
        Uri uri = Uri.parse("http://maps.google.com/maps?f=q&source=s_q&q="+stopTitle+"@"+latitude+","+longitude);
        Log.d(TAG, "map uri="+uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapIntent);
        break;
    }

    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  protected void onPause() {
    PredictionsAdapter adapter = (PredictionsAdapter) getListAdapter();
    adapter.onPause();
    // Pairs with bindService in onResume. The service was also started with startService, so it
    // keeps running after unbinding.
    unbindService(connection);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case 2: {
        NicknameDialog d = (NicknameDialog) dialog;
        d.load(-1, title);
        break;
      }
      case 3: {
        // Stored alerts are in milliseconds, so 300000 shows as 5 minutes. A value of 0 or less
        // leaves the dialog as it was.
        long alertMillis = alarms.getAlertMillis(agency, route, stop);
        if (alertMillis > 0) {
          MinsAwayDialog d = (MinsAwayDialog) dialog;
          d.setMinsAway((int)(alertMillis / 60000));
        }
        break;
      }
    }
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    // Relies on the alert item sitting at index 1 of the menu.
    MenuItem item = menu.getItem(1);
    if (service != null) {
      try {
        // On a RemoteException the previous cached value is kept.
        alertSet = service.hasAlert();
      } catch (RemoteException e) {
       Log.w(TAG, "onPrepareOptionsMenu: hasAlert excepted", e);
      }
    }
    
    if (alertSet) {
      item.setTitle(getResources().getText(R.string.menu_cancel_alert));
    } else {
      item.setTitle(getResources().getText(R.string.menu_set_alert));
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    PredictionsAdapter adapter = (PredictionsAdapter) getListAdapter();
    adapter.onResume();
    // Started as well as bound, so the service outlives this activity's binding.
    Intent intent = new Intent(this, MuniAlertsServiceImpl.class); 
    startService(intent);
    bindService(intent, connection, Context.BIND_AUTO_CREATE);

    super.onResume();
  }

  @Override
  public void onSave(int minsAway) {
    // When the service is not yet bound, the choice is dropped silently and nothing is written.
    if (service == null) {
      return;
    }
    
    // For example, 5 minutes gives 5*60*1000 = 300000 ms. The database gets the long, and the
    // service gets the same value cast to int.
    long millisAway = minsAway * 60 * 1000; // convert minutes to milliseconds

    try {
      alarms.saveAlert(agency, route, stop, millisAway);
      service.setAlert(agency, route, stop, title,
          (int)millisAway);
    } catch (RemoteException e) {
      Log.e(TAG, "onServiceConnected: error setting alarm", e);
    }
  }

  @Override
  public void removeBookmark() {
  }
}
