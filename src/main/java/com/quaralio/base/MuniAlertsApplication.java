/*
 * Sets up process-wide state when the app starts and exposes it through static fields that
 * activities and adapters read: one pooled HTTP client wrapped in the transit client, an analytics
 * tracker, and the ads flag. onCreate reads the stored preferences and reports each one as an
 * analytics event. It also seeds the ad keyword set and starts a background task whose result
 * replaces that set through onKeywords. showAds later builds ad requests from those keywords and
 * the last known location. saveAgency and getAgencyTitle keep the chosen agency in memory and in
 * default shared preferences.
 */
package com.quaralio.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashSet;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import api.Agency;
import api.TransitClient;
import com.quaralio.R;

public abstract class MuniAlertsApplication extends Application implements KeywordsTask.KeywordsListener {
  /**
   * Seeded with two words in onCreate. A non-null keyword result replaces the whole set, seeds
   * included.
   */
  protected static HashSet<String> adKeywords = new HashSet<String>();
  /**
   * Null until assigned, and passed unchanged to each ad request.
   */
  protected static Location lastLocation = null;
  /**
   * A single client built in onCreate and read statically by other classes, such as
   * AgencyListAdapter.
   */
  public static TransitClient nextBus = null;
  public static int notificationIcon;
  public static AnalyticsTracker analytics = null;
  /**
   * Set from the enable_ads preference in onCreate and changed live by Settings.
   */
  public static boolean adsEnabled;
  
  private String agencyTitle = null;

  @Override
  public void onKeywords(HashSet<String> set) {
    if (set != null) {
      adKeywords = set;
    }
  }

  /**
   * The in-memory title from saveAgency wins. Otherwise the stored title is used, or "Routes" when
   * nothing was stored.
   */
  public String getAgencyTitle() {
    if (agencyTitle != null) {
      return agencyTitle;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    return prefs.getString("LAST_AGENCY_TITLE", "Routes");
  }

  public void saveAgency(Agency agency) {
    String tag = agency.getTag();
    agencyTitle = agency.getTitle();
    agencyTitle.replace(" ", "+");
    String region = agency.getRegionTitle();
    region.replace(" ", "+");
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Writes only when the tag differs from the stored one, so choosing the same agency again
    // leaves preferences untouched. The in-memory title is updated either way.
    if (!tag.equals(prefs.getString("LAST_AGENCY", null))) {
      // save the agency to preferences
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("LAST_AGENCY", tag);
      editor.putString("LAST_AGENCY_TITLE", agencyTitle);
      editor.commit();
    }
  }

  public void showAds(AdView adView) {
    int visibility = View.VISIBLE;
    // With ads off, the view is hidden and no request is made.
    if (adsEnabled) {
      AdRequest.Builder b = new AdRequest.Builder().setLocation(lastLocation);
      for (String tag : adKeywords) {
        b.addKeyword(tag);
      }
      adView.loadAd(b.build());
    } else {
      visibility = View.GONE;
    }
    adView.setVisibility(visibility);
  }

  public void showAdWithTitle(AdView adView, String title) {
    showAds(adView);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("MuniAlertsApplication", "onCreate:");
    
    // The connect timeout and the read timeout are both 30000 ms, that is 30 seconds. An expired
    // read surfaces as SocketTimeoutException, which AsyncAdapter reports as a network timeout.
    HttpParams httpParams = new BasicHttpParams();
    int timeoutConnection = 30000;
    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
    int timeoutSocket = 30000;
    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

    SchemeRegistry registry = new SchemeRegistry();

    final Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
    registry.register(http);
    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
    final Scheme https = new Scheme("https", sf, 443);
    registry.register(https);
    // The thread-safe manager lets this one client serve the transit client and the keyword task
    // at the same time, which the default single-connection manager does not allow.
    ClientConnectionManager clientConnManager = new ThreadSafeClientConnManager(httpParams, registry);
    DefaultHttpClient client = new DefaultHttpClient(clientConnManager, httpParams);
    nextBus = new TransitClient("https://retro.umoiq.com/service/publicXMLFeed?", client);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    boolean enableAnalytics = prefs.getBoolean("enable_analytics", true);
    Log.d("MuniAlertsApplication", "enableAnalytics="+enableAnalytics);
    // Stays "unavailable" when analytics is off or the package lookup fails. It is then the label
    // the tracker uses for its startup event.
    String versionName = "unavailable";
    if (enableAnalytics) {
      try {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        versionName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.d("MuniAlertsApplication", "failed to get package version", e);
      }
    }
    // Must exist before the trackEvent calls below, which all go through it.
    analytics = new AnalyticsTracker(this, enableAnalytics, versionName);
    
    adsEnabled = prefs.getBoolean("enable_ads", true);
    Log.d("MuniAlertsApplication", "enabledAds="+adsEnabled);
    if (adsEnabled) {
      analytics.trackEvent("preferences", "enabledAds", "true", 1);
    } else {
      analytics.trackEvent("preferences", "enabledAds", "false", 1);
    }
    String startPage = prefs.getString("start_page", "(none)");
    Log.d("MuniAlertsApplication", "startPage="+startPage);
    analytics.trackEvent("preferences", "startPage", startPage, 1);
    boolean useGps = prefs.getBoolean("use_gps", true);
    if (useGps) {
      analytics.trackEvent("preferences", "useGps", "true", 1);
    } else {
      analytics.trackEvent("preferences", "useGps", "false", 1);
    }
    if (prefs.getBoolean("use_insistent_alert", true)) {
      analytics.trackEvent("preferences", "useInsistentAlert", "true", 1);
    } else {
      analytics.trackEvent("preferences", "useInsistentAlert", "false", 1);
    }

    // Added before the task starts, so ads have keywords until the fetched set arrives.
    adKeywords.add("commute");
    adKeywords.add("transit");
    // Shares the pooled client, and its result comes back through onKeywords on this object.
    KeywordsTask task = new KeywordsTask(client, this);
    task.execute(getString(R.string.keywords_url)); // pull ad keywords in the background
  }

  @Override
  public void onTerminate() {
    Log.d("MuniAlertsApplication", "onTerminate:");
    super.onTerminate();
  }

  public static class AnalyticsTracker {
    private boolean active;
    private GoogleAnalyticsTracker googleTracker;

    /**
     * The session is started even when the tracker is inactive. The methods below check active, so
     * events and page views are dropped while it is off.
     */
    public AnalyticsTracker(Context context, boolean active, String versionName) {
      Log.d("MuniAlertsApplication", "Tracker: active="+active);
      this.active = active;
      googleTracker = GoogleAnalyticsTracker.getInstance();
      googleTracker.startSession(context.getString(R.string.analytics_account), 30, context);
      trackEvent("demographics", "startup", versionName, 1);
    }

    public void setActive(boolean active) {
      Log.d("MuniAlertsApplication", "setActive: active="+active);
      // The flag only changes when a tracker instance exists.
      if (googleTracker != null) {
        this.active = active;
      }
    }

    public void trackEvent(String category, String action, String label, int value) {
      Log.d("MuniAlertsApplication", "trackEvent: category="+category+", action="+action+", label="+label+", value="+value);
      if (active) {
        googleTracker.trackEvent(category,action,label,value);
      }
    }

    public void trackPageView(String path) {
      Log.d("MuniAlertsApplication", "trackPageView: uri="+path);
      if (active) {
        googleTracker.trackPageView(path);
      }
    }

    /**
     * Runs when the tracker is garbage collected. Queued events are dispatched and the session
     * ends only if the tracker is active.
     */
    public void finalize() {
      Log.d("MuniAlertsApplication", "tracker finalize: "+active);
      if (active) {
        googleTracker.dispatch();
        googleTracker.stopSession();
      }
    }
  }
}
