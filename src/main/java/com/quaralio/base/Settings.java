/*
 * Edits the app's preferences in default shared preferences. Two spinners store the refresh
 * frequency and the start page as enum constant names, and four checkboxes store booleans that
 * default to true when missing. Each spinner is filled in enum order and preselected by matching
 * the stored name, so a list position maps straight back to values()[pos] when saving. Writes
 * happen only when the new value differs from the stored one. The analytics and ads switches also
 * update MuniAlertsApplication's static state at once, so the change applies without a restart.
 */
package com.quaralio.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import com.quaralio.R;

public class Settings extends Activity implements OnItemSelectedListener, OnCheckedChangeListener {
  /**
   * Each constant carries its interval in milliseconds, so SECONDS_15 is 15000 ms and NEVER is 0.
   */
  public static enum RefreshFrequency {
    NEVER(0),
    SECONDS_15(15000),
    SECONDS_30(30000),
    SECONDS_60(60000);

    private int intervalMillis;

    private RefreshFrequency(int intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    public int getIntervalMillis() {
      return intervalMillis;
    }
  }
  
  public static enum StartPage {
    BOOKMARKS(0),
    ROUTES(1),
    LAST_PREDICTION(2);

    private StartPage(int value) { }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String key;
    int id = buttonView.getId();
    if (id == R.id.use_gps) {
      key = "use_gps";
      // Each branch returns early when the box already matches the stored value. This avoids a
      // redundant commit and leaves the live statics alone.
      if (prefs.getBoolean(key, true) == isChecked) {
        return;
      }
    } else if (id == R.id.use_insistent_alert) {
      key = "use_insistent_alert";
      if (prefs.getBoolean(key, true) == isChecked) {
        return;
      }
    } else if (id == R.id.enable_analytics) {
      key = "enable_analytics";
      if (prefs.getBoolean(key, true) == isChecked) {
        return;
      }
      // The change reaches the live tracker immediately, before the preference is written.
      MuniAlertsApplication.analytics.setActive(isChecked);
    } else if (id == R.id.enable_ads) {
      key = "enable_ads";
      if (prefs.getBoolean(key, true) == isChecked) {
        return;
      }
      // Later showAds calls see the new flag, but an ad already showing is not hidden here.
      MuniAlertsApplication.adsEnabled = isChecked;
    } else {
      return;
    }
    Editor editor = prefs.edit();
    editor.putBoolean(key, isChecked);
    editor.commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.settings);
    MuniAlertsApplication.analytics.trackPageView("/settings");
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    Spinner spinner = (Spinner) findViewById(R.id.refresh_frequency);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // Defaults to SECONDS_30 when nothing is stored. If the stored name matches no constant, no
    // selection is set and the spinner keeps its first item.
    String currentString = prefs.getString("refresh_frequency", RefreshFrequency.SECONDS_30.toString());
    int i = 0;
    // Labels are added in values() order, which saveRefreshFrequency relies on when it indexes
    // values()[pos].
    for (RefreshFrequency frequency : RefreshFrequency.values()) {
      adapter.add(refreshFrequencyLabel(frequency));
      if (frequency.toString().equals(currentString)) {
        spinner.setSelection(i);
      }
      i++;
    }
    // Attached after setSelection. If the spinner reports the preselected item,
    // saveRefreshFrequency finds it equal to the stored name and writes nothing. With nothing
    // stored, it writes that item.
    spinner.setOnItemSelectedListener(this);
    
    spinner = (Spinner) findViewById(R.id.start_page);
    adapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // Defaults to BOOKMARKS. MuniAlertsApplication.onCreate reads the same start_page key for
    // analytics, and there a missing value reports "(none)".
    currentString = prefs.getString("start_page", StartPage.BOOKMARKS.toString());
    i = 0;
    for (StartPage page : StartPage.values()) {
      adapter.add(startPageLabel(page));
      if (page.toString().equals(currentString)) {
        spinner.setSelection(i);
      }
      i++;
    }
    spinner.setOnItemSelectedListener(this);
    
    CheckBox checkBox = (CheckBox) findViewById(R.id.use_gps);
    // Each box is set before its listener is attached, so loading the stored value does not
    // trigger onCheckedChanged.
    checkBox.setChecked(prefs.getBoolean("use_gps", true));
    checkBox.setOnCheckedChangeListener(this);
    
    checkBox = (CheckBox) findViewById(R.id.use_insistent_alert);
    checkBox.setChecked(prefs.getBoolean("use_insistent_alert", true));
    checkBox.setOnCheckedChangeListener(this);

    checkBox = (CheckBox) findViewById(R.id.enable_analytics);
    checkBox.setChecked(prefs.getBoolean("enable_analytics", true));
    checkBox.setOnCheckedChangeListener(this);

    checkBox = (CheckBox) findViewById(R.id.enable_ads);
    checkBox.setChecked(prefs.getBoolean("enable_ads", true));
    checkBox.setOnCheckedChangeListener(this);

    AdView adView = (AdView) findViewById(R.id.ad_view);
    ((MuniAlertsApplication)getApplication()).showAds(adView);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, 0, 0, R.string.menu_routes); 
    menu.add(0, 1, 0, R.string.menu_bookmarks);
    menu.add(0, 2, 0, R.string.menu_agencies);
    return true;
  }
  
  private void saveRefreshFrequency(AdapterView<ArrayAdapter<String>> parent, View view,
      int pos, long id) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // pos indexes the enum directly, so position 2 is SECONDS_30 and is stored as "SECONDS_30".
    RefreshFrequency selectedFrequency = RefreshFrequency.values()[pos];
    String oldString = prefs.getString("refresh_frequency", null);
    // A null old value compares unequal, so the first save always writes.
    if (!selectedFrequency.toString().equals(oldString)) {
      Editor editor = prefs.edit();
      editor.putString("refresh_frequency", selectedFrequency.toString());
      editor.commit();
    }
  }

  private void saveStartPage(AdapterView<ArrayAdapter<String>> parent, View view,
      int pos, long id) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    StartPage selectedStartPage = StartPage.values()[pos];
    String oldString = prefs.getString("start_page", null);
    if (!selectedStartPage.toString().equals(oldString)) {
      Editor editor = prefs.edit();
      editor.putString("start_page", selectedStartPage.toString());
      editor.commit();
    }
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // Both spinners share this listener and are told apart by view id.
    int parentId = parent.getId();
    if (parentId == R.id.refresh_frequency) {
      saveRefreshFrequency((AdapterView<ArrayAdapter<String>>)parent, view, pos, id);
    } else if (parentId == R.id.start_page) {
      saveStartPage((AdapterView<ArrayAdapter<String>>)parent, view, pos, id);
    }
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> parent) { }

  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    Intent intent;
    
    switch (item.getItemId()) {
      case 0:
        intent = new Intent(this, ChooseRoute.class);
        startActivity(intent);
        break;
      case 1:
        intent = new Intent(this, Bookmarks.class);
        startActivity(intent);
        break;
      case 2:
        intent = new Intent(this, ChooseAgency.class);
        startActivity(intent);
        break;
    }

    return super.onMenuItemSelected(featureId, item);
  }
  
  /**
   * Maps each constant to its string resource. "unknown" is returned only if a constant has no
   * case.
   */
  private String refreshFrequencyLabel(RefreshFrequency frequency) {
    switch (frequency) {
      case NEVER:
        return getText(R.string.refresh_never).toString();
      case SECONDS_15:
        return getText(R.string.refresh_15_seconds).toString();
      case SECONDS_30:
        return getText(R.string.refresh_30_seconds).toString();
      case SECONDS_60:
        return getText(R.string.refresh_60_seconds).toString();
    }
    return "unknown";
  }
  
  private String startPageLabel(StartPage page) {
    switch (page) {
      case BOOKMARKS:
        return getText(R.string.start_bookmarks).toString();
      case ROUTES:
        return getText(R.string.start_routes).toString();
      case LAST_PREDICTION:
        return getText(R.string.start_last_prediction).toString();
    }
    return "unknown";
  }
}
