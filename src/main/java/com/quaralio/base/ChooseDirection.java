/*
 * Direction picker for one agency and route. It reads those from the intent extras, lists
 * directions with DirectionListAdapter, and opens ChooseStop with the chosen direction key. The
 * title grows along the way, for example "N" becomes "N - Inbound".
 */
package com.quaralio.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.quaralio.R;

public class ChooseDirection extends MenuListActivity {

	private String agency;
	private String route;
	private String title;

	@Override
	public StringListAdapter createAdapter() {
		return new DirectionListAdapter(this, android.R.layout.simple_list_item_1, this, agency, route);
	}

	@Override
	public void onItemSelected(StringListAdapter adapter, int position) {
		Intent next = new Intent(this, ChooseStop.class);
		next.putExtra("agency", agency);
		next.putExtra("route", route);
		next.putExtra("direction", adapter.getKey(position));
		next.putExtra("title", title + " - " + adapter.getValue(position));
		startActivity(next);
	}

	@Override
	public void onCreate(Bundle state) {
		// Extras are read before super.onCreate(), so agency and route are already set if the base
		// class builds the adapter during its own onCreate.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				agency = extras.getString("agency");
				route = extras.getString("route");
				title = extras.getString("title");
			}
		}
		// A missing extra appears as the text "null" inside this tracked path.
		MuniAlertsApplication.analytics.trackPageView("/" + agency + "/chooseDirection/" + route);		
		
		super.onCreate(state);
		TextView tv = (TextView) findViewById(R.id.listTitle);
		tv.setText(this.title);
		((MuniAlertsApplication) getApplication()).showAdWithTitle((AdView) findViewById(R.id.adView), this.title);
	}
}
