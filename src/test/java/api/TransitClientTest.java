/*
 * Checks TransitClient against the feed that Host serves, and the prediction and route-config SAX
 * handlers against inline XML. The feed tests walk the agency list, the routes, one route's config
 * and one stop's predictions, then check which calls hand back the same cached objects. The
 * handler tests go through parse, which drives XmlParser and returns the handler so its getters
 * can be read.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quaralio.base.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class TransitClientTest {

    /**
     * Generic in the handler type, so each test gets its own handler class back without a cast;
     * the XML is encoded to UTF-8 bytes.
     */
    private static <H extends DefaultHandler> H parse(String xml, H handler) throws Exception {
        new XmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler;
    }

    @Test
    public void readsAgenciesRoutesDirectionsStopsAndPredictionsFromTheFeed() throws Exception {
        // The client reads from the feed that the test host serves.
        TransitClient client = new TransitClient(Host.feedUrl(), Host.client());
        Agency agency = client.getAgencyList().agencies.get(0);
        assertEquals(Arrays.asList("sf-muni", "San Francisco Muni", "California-Northern"),
                Arrays.asList(agency.getTag(), agency.getTitle(), agency.getRegionTitle()));
        List<Route> routes = client.getRouteList("sf-muni").routes;
        assertEquals("N", routes.get(0).getTag());
        assertEquals("38-Geary", routes.get(1).getTitle());

        RouteConfig config = client.getRouteConfig("sf-muni", "N");
        RouteConfig.Direction outbound = config.getDirections().get(0);
        assertEquals("Outbound to Ocean Beach", outbound.getTitle());
        // Asserted as an ordered list, so getStopTags has to keep the direction's stop sequence.
        assertEquals(Arrays.asList("5240", "5731", "5727", "4448", "5208"), outbound.getStopTags());
        RouteConfig.Stop stop = config.getStop("5727");
        assertEquals("Civic Center Station", stop.getTitle());
        // The 1e-4 delta absorbs float rounding of the parsed latitude.
        assertEquals(37.7786f, stop.getLat(), 1e-4);

        TransitClient.PredictionResult result = client.getPredictions("sf-muni", "N", "5727");
        assertFalse(result.error);
        assertEquals(6, result.predictions.size());
        assertEquals(1, result.messages.size());
    }

    @Test
    public void cachesAgencyRouteListsAndConfigsButNeverPredictions() throws Exception {
        TransitClient client = new TransitClient(Host.feedUrl(), Host.client());
        // assertSame shows a repeat call returns the same object. The distinct lists for sf-muni
        // and actransit show that the route cache is held per agency.
        assertSame(client.getAgencyList().agencies, client.getAgencyList().agencies);
        assertSame(client.getRouteList("sf-muni").routes, client.getRouteList("sf-muni").routes);
        assertNotSame(client.getRouteList("sf-muni").routes, client.getRouteList("actransit").routes);
        assertSame(client.getRouteConfig("sf-muni", "N"), client.getRouteConfig("sf-muni", "N"));
        // Predictions are fetched again on each call, so the two lists are different objects.
        assertNotSame(client.getPredictions("sf-muni", "N", "5727").predictions,
                client.getPredictions("sf-muni", "N", "5727").predictions);
        // each client has its own cache
        assertNotSame(client.getRouteConfig("sf-muni", "N"),
                new TransitClient(Host.feedUrl(), Host.client()).getRouteConfig("sf-muni", "N"));
    }

    @Test
    public void predictionHandlerDropsTheInOutWordSortsAndFlagsErrors() throws Exception {
        // The directions arrive at 300, 65 and 125 seconds. Sorted ascending they become 65
        // (Beach), 125 (Express) and 300 (Downtown).
        Prediction.PredictionHandler handler = parse("<body><predictions>"
                + "<direction title=\"Inbound to Downtown\"><prediction seconds=\"300\" isDeparture=\"false\"/></direction>"
                + "<direction title=\"Outbound to Beach\"><prediction seconds=\"65\" isDeparture=\"true\"/></direction>"
                + "<direction title=\"Express\"><prediction seconds=\"125\" isDeparture=\"false\"/></direction>"
                + "<message text=\"detour\"/></predictions></body>", new Prediction.PredictionHandler());
        List<Prediction> predictions = handler.getPredictions();
        // 'Outbound to Beach' loses its first word, while 'Express' has no in or out word and is
        // kept whole.
        assertEquals("to Beach", predictions.get(0).getDirection());
        assertEquals("Express", predictions.get(1).getDirection());
        // 125 seconds is 2 minutes and 5 seconds, written as 2m 5s.
        assertEquals("2m 5s", predictions.get(1).toString());
        assertEquals("to Downtown", predictions.get(2).getDirection());
        assertEquals(Arrays.asList("detour"), handler.getMessages());
        assertFalse(handler.isError());

        // An Error element sets the error flag, whereas the message element above only adds a
        // message.
        assertTrue(parse("<body><Error shouldRetry=\"false\">bad stop</Error></body>",
                new Prediction.PredictionHandler()).isError());
    }

    @Test
    public void routeConfigHandlerKeepsOnlyUiDirectionsAndTheirStops() throws Exception {
        // Direction x has useForUI false and is dropped. Direction y keeps its stops in listed
        // order b, a, and the coordinates come from the route-level stop elements.
        RouteConfig config = parse("<body><route tag=\"N\" title=\"N\" color=\"0\" oppositeColor=\"f\">"
                + "<stop tag=\"a\" title=\"A\" lat=\"1.5\" lon=\"2.5\"/><stop tag=\"b\" title=\"B\" lat=\"1\" lon=\"2\"/>"
                + "<direction tag=\"x\" title=\"X\" useForUI=\"false\"><stop tag=\"a\"/></direction>"
                + "<direction tag=\"y\" title=\"Y\" useForUI=\"true\"><stop tag=\"b\"/><stop tag=\"a\"/></direction>"
                + "</route></body>", new RouteConfig.RouteConfigHandler()).getRouteConfig();
        assertEquals(1, config.getDirections().size());
        assertEquals(Arrays.asList("b", "a"), config.getDirections().get(0).getStopTags());
        assertEquals(2.5f, config.getStop("a").getLon(), 0);

        // With only an Error element and no route, the handler gives null rather than an empty
        // config.
        assertNull(parse("<body><Error>no route</Error></body>", new RouteConfig.RouteConfigHandler())
                .getRouteConfig());
    }
}
