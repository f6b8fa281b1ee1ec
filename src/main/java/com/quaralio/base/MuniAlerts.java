/*
 * Launcher activity that shows a splash screen, counts launches in preferences and, on a few
 * specific run numbers, shows an upgrade dialog first. It then sends the user on through moveOn.
 * moveOn opens the saved start page: last prediction, routes, or bookmarks (or routes when there
 * are none). It always finishes itself afterwards. The dialog's Later button is the only other
 * path into moveOn, and proResId carries the dialog choice across recreation.
 */
package com.quaralio.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import com.quaralio.R;
import data.BookmarkDatabase;

public class MuniAlerts extends Activity {

	/**
	 * Message resource for the upgrade dialog; -1 means this run shows none.
	 */
	private int proResId = -1;

	/**
	 * Launch counts that trigger a message: runs 5, 10, 20, 40 and 60 only.
	 */
	private static final GoProMessage[] GO_PRO_MESSAGES = { new GoProMessage(5, R.string.goProMessage5), new GoProMessage(10, R.string.goProMessage10),
			new GoProMessage(20, R.string.goProMessage20), new GoProMessage(40, R.string.goProMessage40), new GoProMessage(60, R.string.goProMessage60) };

	public void moveOn() {
		Log.d("MuniAlerts", "moveOn:");

		// by default go to bookmarks
		Settings.StartPage startPage = Settings.StartPage.BOOKMARKS;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// A stored name that is not a StartPage constant, or a preference of the wrong type,
			// throws here; the catch keeps the BOOKMARKS default.
			startPage = Settings.StartPage.valueOf(settings.getString("start_page", startPage.toString()));
		} catch (Throwable t) {
			Log.w("MuniAlerts", "moveOn: failed to read startup preference, wtf?");
		}
		Log.d("MuniAlerts", "moveOn: startPage=" + startPage);

		switch (startPage) {
		case LAST_PREDICTION: {
			Log.d("MuniAlerts", "moveOn: going to last prediction");
			String lastRoute = settings.getString("LAST_ROUTE", null);
			String lastStop = settings.getString("LAST_STOP", null);
			String lastTitle = settings.getString("LAST_TITLE", null);
			// If any last-prediction value is missing, Choose Route opens instead.
			if (lastRoute == null || lastStop == null || lastTitle == null) {
				Intent route = new Intent(this, ChooseRoute.class);
				route.putExtra("launch", true);
				startActivity(route);
				break;
			}
			
			Intent next = new Intent(this, Predictions.class);
			// The agency falls back to the literal "sf-muni" when none was saved.
			next.putExtra("agency", settings.getString("LAST_AGENCY", "sf-muni"));
			next.putExtra("route", lastRoute);
			next.putExtra("stop", lastStop);
			next.putExtra("title", lastTitle);
			next.putExtra("launch", true);
			startActivity(next);
			break;
		}
		case ROUTES: {
			Log.d("MuniAlerts", "moveOn: going to routes");
			Intent next = new Intent(this, ChooseRoute.class);
			next.putExtra("launch", true);
			startActivity(next);
			break;
		}
		// Handles BOOKMARKS and any other StartPage constant.
		default: {
			Log.d("MuniAlerts", "moveOn: checking bookmarks");
			BookmarkDatabase bookmarks = new BookmarkDatabase(this);
			// The database is opened only long enough to count rows, then closed before
			// navigating.
			bookmarks.open();

			int count = bookmarks.getCount();
			bookmarks.close();

			if (count == 0) {
				Log.d("MuniAlerts", "moveOn: no bookmarks, going to routes");
				// Swaps the splash for the no-bookmarks layout before moving on to ChooseRoute.
				setContentView(R.layout.no_bookmarks);
				Intent route = new Intent(this, ChooseRoute.class);
				route.putExtra("launch", true);
				startActivity(route);
			} else {
				Log.d("MuniAlerts", "moveOn: going to bookmarks");
				MuniAlertsApplication.analytics.trackPageView("/bookmarks?source=startup");
				MuniAlertsApplication.analytics.trackEvent("demographics","startup", "bookmarksCount", count);

				Intent bookmark = new Intent(this, Bookmarks.class);
				bookmark.putExtra("launch", true);
				startActivity(bookmark);
			}
			break;
		}

		}

		// Reached from every branch, so this launcher screen never stays on the back stack.
		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		Log.d("MuniAlerts", "onCreate: savedInstanceState=" + state);

		super.onCreate(state);
		setContentView(R.layout.splash);

		// A null state means a fresh launch, so only fresh launches count a run and report the
		// version; recreation restores proResId instead.
		if (state == null) {

			MuniAlertsApplication.analytics.trackEvent("demographics","androidVersion", Build.VERSION.SDK,1);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Starting from -1 makes the first launch run 0. Launch six reads 4 and stores 5,
			// which matches the first message.
			int runNumber = preferences.getInt("run-number", -1);
			runNumber++;

			Log.d("MuniAlerts", "onCreate: runNumber=" + runNumber);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("run-number", runNumber);
			// commit() writes synchronously, so the new count is persisted before the dialog can
			// appear.
			editor.commit();

			proResId = GoProMessage.findMessageResId(runNumber);
		} else {
			proResId = state.getInt("go-pro-res-id", -1);
		}

		// A run with a go-pro message shows the dialog first (Android restores it on recreation);
		// its Later button moves on.
		if (proResId != -1) {
			if (state == null) {
				showDialog(0);
			}
			// Returning here leaves navigation to the dialog. The dialog cannot be cancelled, and
			// its upgrade button does not call moveOn.
			return;
		}
		Log.d("MuniAlerts", "onCreate: moveOn");
		moveOn();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Counted each time the activity builds the dialog, not each time it is shown.
		MuniAlertsApplication.analytics.trackEvent("go_pro","dialog", "presented",1);

		try {
			return new AlertDialog.Builder(this).setTitle(R.string.goProTitle).setCancelable(false).setMessage(proResId)
					.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							MuniAlertsApplication.analytics.trackEvent("go_pro","dialog", "upgrade",1);
							Intent storePage = new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://market.android.com/details?id=com.example.upgrade"));
							startActivity(storePage);
						}
					}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							MuniAlertsApplication.analytics.trackEvent("go_pro","dialog", "later",1);
							moveOn();
						}
					}).create();
		} catch (Throwable t) {
			Log.w("MuniAlerts", "failed to create go pro dialog", t);
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.menuRoutes);
		menu.add(0, 3, 0, R.string.menuAgencies);
		menu.add(0, 2, 0, R.string.menuSettings);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Each item starts its screen and finishes this one, skipping moveOn entirely.
		switch (item.getItemId()) {
		case 0: {
			Intent next = new Intent(this, ChooseRoute.class);
			startActivity(next);
			finish();
			break;
		}
		case 3: {
			Intent next = new Intent(this, ChooseAgency.class);
			startActivity(next);
			finish();
			break;
		}
		case 2: {
			Intent next = new Intent(this, Settings.class);
			startActivity(next);
			finish();
			break;
		}
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity keeps its dialog decision without
		// recounting the run.
		outState.putInt("go-pro-res-id", proResId);
	}

	/**
	 * Pairs a run number with the message shown on that run.
	 */
	private static final class GoProMessage {

		private int runNumber;
		public int messageResId;

		public GoProMessage(int runNumber, int messageResId) {
			this.runNumber = runNumber;
			this.messageResId = messageResId;
		}

		/**
		 * Exact match only, in array order; returns -1 when no message has this run number.
		 */
		static int findMessageResId(int runNumber) {
			for (GoProMessage o : GO_PRO_MESSAGES) {
				if(o.runNumber==runNumber) {
					return o.messageResId;
				}
			}
			
			return -1;
		}

	}

}
