/*
 * Checks MuniAlertsApplication's state after start-up: the shared client exists, analytics events
 * reach the tracker only while analytics is active, and ad keywords fetched by KeywordsTask show
 * up in each screen's ad view unless ads are turned off.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdView;

import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.quaralio.R;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * Clears the log and forces a dispatch, then looks for a tracker line ending in the hit text,
     * so hits from earlier dispatches cannot satisfy the check.
     */
    private static boolean dispatched(String hit) {
        ShadowLog.clear();
        GoogleAnalyticsTracker.getInstance().dispatch();
        return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(log -> log.msg.endsWith(hit));
    }

    @Test
    public void startUpBuildsTheClientAndForwardsEventsOnlyWhileAnalyticsIsOn() {
        assertNotNull(MuniAlertsApplication.nextBus);
        MuniAlertsApplication.analytics.trackEvent("test", "on", "label", 1);
        assertTrue(dispatched("event test/on/label=1"));
        // After setActive(false), the same kind of event call must produce no dispatched hit.
        MuniAlertsApplication.analytics.setActive(false);
        MuniAlertsApplication.analytics.trackEvent("test", "off", "label", 1);
        assertFalse(dispatched("event test/off/label=1"));
    }

    @Test
    public void adKeywordsComeFromTheKeywordListAndEveryScreenAsksForAnAdUnlessAdsAreOff() throws Exception {
        DefaultHttpClient client = Host.client();
        // Sends the client through a proxy on the feed port, so the keywords URL from resources is
        // answered by the test host.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", Host.feedPort()));
        MuniAlertsApplication app = (MuniAlertsApplication) RuntimeEnvironment.getApplication();
        new KeywordsTask(client, app).execute(app.getString(R.string.keywords_url));
        // KeywordsTask runs in the background, so waitFor polls until the set holds the list's
        // last keyword.
        Host.waitFor(() -> MuniAlertsApplication.adKeywords.contains("streetcar"));
        assertEquals(Set.of("san francisco", "muni", "bus", "streetcar"), MuniAlertsApplication.adKeywords);

        new Host();
        AdView ad = Host.open(ChooseAgency.class, null).findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad text lists the keywords alphabetically, whatever order the set holds them in.
        assertEquals("Ad: bus, muni, san francisco, streetcar", ad.getText().toString());

        MuniAlertsApplication.adsEnabled = false;
        assertEquals(View.GONE, Host.open(Settings.class, null).findViewById(R.id.ad_view).getVisibility());

        new KeywordsTask(client, app).execute("actransit");
        // Waits on one keyword from the second list before checking another one from the same
        // list.
        Host.waitFor(() -> MuniAlertsApplication.adKeywords.contains("oakland"));
        assertTrue("a list past 256 bytes is read whole", MuniAlertsApplication.adKeywords.contains("dumbarton express"));
    }
}
