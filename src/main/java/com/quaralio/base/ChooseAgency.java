/*
 * Agency picker: the list comes from AgencyListAdapter. Selecting a row stores that Agency through
 * the application, then opens ChooseRoute with the row's key as "agency" and its display value as
 * "title".
 */
package com.quaralio.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import api.Agency;
import com.quaralio.R;

public class ChooseAgency extends MenuListActivity {

	@Override
	public StringListAdapter createAdapter() {
		return new AgencyListAdapter(this, android.R.layout.simple_list_item_1, this);
	}

	@Override
	public void onItemSelected(StringListAdapter adapter, int position) {
		// The cast holds because createAdapter always returns an AgencyListAdapter.
		Agency agency = ((AgencyListAdapter) adapter).getAgency(position);
		MuniAlertsApplication application = ((MuniAlertsApplication) getApplication());
		application.saveAgency(agency);

		Intent next = new Intent(this, ChooseRoute.class);
		// The key identifies the agency for later lookups, while the value is only shown as the
		// next screen's heading.
		next.putExtra("agency", adapter.getKey(position));
		next.putExtra("title", adapter.getValue(position));
		startActivity(next);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		MuniAlertsApplication.analytics.trackPageView("/chooseAgency");
		
		TextView tv = (TextView) findViewById(R.id.listTitle);
		tv.setText(R.string.chooseAgency);
		((MuniAlertsApplication) getApplication()).showAds((AdView) findViewById(R.id.adView));

	}
}
