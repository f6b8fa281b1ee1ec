/*
 * Application subclass that seeds the base class's static defaults: a coarse fixed location, an ad
 * keyword and the notification icon. It does this before calling the base onCreate.
 */
package com.quaralio;

import android.location.Location;

import com.quaralio.base.MuniAlertsApplication;

public class Application extends MuniAlertsApplication {

	@Override
	public void onCreate() {

		// defaulting to San Francisco
		MuniAlertsApplication.lastLocation = new Location("fixed");
		lastLocation.setLatitude(37.7749);
		lastLocation.setLongitude(-122.41932);
		lastLocation.setAccuracy(5632.0F);
		MuniAlertsApplication.adKeywords.add("san francisco");
		MuniAlertsApplication.notificationIcon=R.drawable.ic_notification_icon;
		
		// Runs last, so the base startup code already sees the location, keyword and icon assigned
		// above.
		super.onCreate();
		
	}

}
