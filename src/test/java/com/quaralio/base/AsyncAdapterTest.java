/*
 * Checks how a list adapter turns load failures into messages. A real failed load on ChooseAgency
 * raises a toast, each exception type maps to its own text, and nothing is toasted while the
 * screen is paused.
 */
package com.quaralio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import api.TransitClient;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class AsyncAdapterTest {

    @Before
    public void setUp() throws Exception {
        new Host();
    }

    /**
     * Replaces the shared client before the screen opens, so the load uses the given URL. The
     * toast is reset so that waitFor sees only this load's message.
     */
    private static String toastFrom(String feedUrl) {
        MuniAlertsApplication.nextBus = new TransitClient(feedUrl, Host.client());
        ShadowToast.reset();
        Host.open(ChooseAgency.class, null);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFailedLoadShowsItsErrorOnTheListScreen() throws Exception {
        assertEquals("Network error occurred while contacting NextBus",
                toastFrom(Host.unreachableUrl()));
        // This URL answers with a keywords file instead of feed XML, so parsing fails.
        assertEquals("Bad data returned by NextBus",
                toastFrom("http://127.0.0.1:" + Host.feedPort() + "/static/sf-muni.keywords?"));
    }

    @Test
    public void errorsAreNamedByTheirCauseAndShownOnlyWhileInFront() {
        ActivityController<ChooseAgency> controller = Robolectric.buildActivity(ChooseAgency.class).setup();
        StringListAdapter adapter = (StringListAdapter) controller.get().getListAdapter();
        // Letting the first load finish first means its success cannot reset errorMessage to null
        // partway through the loop.
        Host.rows(controller.get());
        Object[][] cases = {
            { new SocketTimeoutException(), "Network timeout occurred while contacting NextBus" },
            { new IOException(), "Network error occurred while contacting NextBus" },
            { new SAXException(), "Bad data returned by NextBus" },
            { new ParserConfigurationException(), "Parser error" },
            { new IllegalStateException(), "Unknown error" },
        };
        for (Object[] c : cases) {
            // SocketTimeoutException is a subclass of IOException yet gets its own text, so the
            // more specific type has to win.
            adapter.handleError((Exception) c[0]);
            assertEquals(c[1], adapter.errorMessage);
        }
        // Once paused, the screen has hidden errors, so a new error gives no toast even after the
        // main looper drains.
        controller.pause();
        ShadowToast.reset();
        adapter.handleError(new IOException());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
