/*
 * Stop picker for an agency, route and direction taken from intent extras. It lists stops through
 * StopAdapter and opens Predictions for the chosen one. Along with the ids and accumulated title
 * it passes the stop's latitude and longitude, which only StopAdapter provides.
 */
package com.quaralio.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.quaralio.R;

public class ChooseStop extends MenuListActivity {

	private String agency;
	private String route;
	private String direction;
	private String title;

	@Override
	public StringListAdapter createAdapter() {
		return new StopAdapter(this, android.R.layout.simple_list_item_1, this, agency, route, direction);
	}

	@Override
	public void onItemSelected(StringListAdapter adapter, int position) {
		Intent next = new Intent(this, Predictions.class);
		next.putExtra("agency", agency);
		next.putExtra("route", route);
		next.putExtra("stop", adapter.getKey(position));
		next.putExtra("title", title + " - " + adapter.getValue(position));

		// The cast relies on createAdapter always returning a StopAdapter.
		StopAdapter stopAdapter = (StopAdapter) adapter;
		next.putExtra("lat", stopAdapter.getStopLat(position));
		next.putExtra("lon", stopAdapter.getStopLon(position));

		startActivity(next);
	}

	@Override
	public void onCreate(Bundle state) {
		// As in the other pickers, the fields are filled before super.onCreate() so createAdapter
		// gets real values.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				agency = extras.getString("agency");
				route = extras.getString("route");
				direction = extras.getString("direction");
				title = extras.getString("title");
				
			}
		}
		MuniAlertsApplication.analytics.trackPageView("/" + agency + "/chooseStop/" + route + "/" + direction);		

		super.onCreate(state);
		TextView tv = (TextView) findViewById(R.id.listTitle);

		tv.setText(this.title);
		((MuniAlertsApplication) getApplication()).showAdWithTitle((AdView) findViewById(R.id.adView), this.title);
	}
}
