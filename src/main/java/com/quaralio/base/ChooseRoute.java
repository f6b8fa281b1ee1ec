/*
 * Route picker, reached from the launcher, the menus or ChooseAgency. Agency and title come from
 * extras when present. Otherwise they fall back to the last saved agency preference and the
 * application's agency title. It lists routes with RouteListAdapter and forwards the chosen route
 * to ChooseDirection. While the activity lives it stays bound to MuniAlertsServiceImpl, and on
 * connection it asks the service to start tracking.
 */
package com.quaralio.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.quaralio.base.service.MuniAlertsService;
import com.quaralio.base.service.MuniAlertsServiceImpl;
import com.quaralio.R;

public class ChooseRoute extends MenuListActivity {

	private String agency;
	private String title;

	@Override
	public StringListAdapter createAdapter() {
		return new RouteListAdapter(this, android.R.layout.simple_list_item_1, this, agency);
	}

	@Override
	public void onItemSelected(StringListAdapter adapter, int position) {
		Intent next = new Intent(this, ChooseDirection.class);
		next.putExtra("agency", agency);
		next.putExtra("route", adapter.getKey(position));
		next.putExtra("title", adapter.getValue(position));
		startActivity(next);
	}

	@Override
	public void onCreate(Bundle state) {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				agency = extras.getString("agency");
				title = extras.getString("title");
			}
		}
		
		// Launches without an "agency" extra, such as from the start screen, use the stored
		// LAST_AGENCY, and then the string resource default if none is stored.
		if (agency == null) {
			agency = PreferenceManager.getDefaultSharedPreferences(this).getString("LAST_AGENCY", getString(R.string.defaultAgency));
		}

		// The application's title is used only when no "title" extra arrived, keeping heading and
		// agency consistent for menu launches.
		if (title == null) {
			title = ((MuniAlertsApplication) getApplication()).getAgencyTitle();
		}

		// Runs after the fields are resolved so createAdapter sees the final agency.
		super.onCreate(state);
		MuniAlertsApplication.analytics.trackPageView("/" + agency + "/chooseRoute");
		TextView tv = (TextView) findViewById(R.id.listTitle);
		tv.setText(this.title);

		// BIND_AUTO_CREATE starts the service if needed; the matching unbindService is in
		// onDestroy.
		bindService(new Intent(this, MuniAlertsServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
		((MuniAlertsApplication) getApplication()).showAds((AdView) findViewById(R.id.adView));
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * Holds the connection for the whole activity life so onDestroy can unbind the same object
	 * that bindService received.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("ChooseRoute", "onServiceConnected: name=" + name);
			MuniAlertsService service = MuniAlertsService.Stub.asInterface(binder);
			try {
				// A RemoteException is only logged; the route list works without tracking.
				service.startTracking();
			} catch (RemoteException e) {
				Log.w("ChooseRoute", "onServiceConnected: error getting current location", e);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d("ChooseRoute", "onServiceDisconnected: name=" + name);
		}
	};

}
