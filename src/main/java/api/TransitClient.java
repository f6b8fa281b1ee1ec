/*
 * Fetches agency, route, route configuration and prediction data over HTTP, parses each XML
 * response with the matching SAX handler, and returns typed results. Agency lists, route lists and
 * route configurations are kept in an in-memory map shared by all calls, so only the first request
 * for a given key goes to the network; predictions are fetched every time. Every fetch records its
 * duration or its failure with the application's analytics tracker, and cache hits are recorded
 * too. Each Task class runs one call on its own thread, started from its constructor, and reports
 * the result or any exception to a callback.
 */
package api;

import android.util.Log;

import api.Agency.AgencyHandler;
import api.Prediction.PredictionHandler;
import api.Route.RouteHandler;
import api.RouteConfig.RouteConfigHandler;

import com.quaralio.base.MuniAlertsApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.SAXException;

public class TransitClient {
    private XmlParser parser = new XmlParser();
    private HttpClient client = null;
    private String url = null;
    /**
     * Values of different types share this map under prefixed string keys such as routeList-a1,
     * and each getter casts back to its own type. The map is wrapped as synchronized, so single
     * get and put calls from several Task threads do not corrupt it.
     */
    private Map<String, Object> cache = Collections.synchronizedMap(new HashMap<>());

    public TransitClient(String url, HttpClient client) {
        super();
        this.url = url;
        this.client = client;
    }

    /**
     * Builds the request URL by appending &key=value for each parameter, with values URL-encoded,
     * in HashMap iteration order. For command=agencyList the URL becomes the base URL followed by
     * &command=agencyList. The name labels the analytics events for this call.
     */
    private InputStream fetch(Map<String, String> parameters, String name)
        throws IOException, IllegalStateException {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sb.append("&");
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue()));
        }
        String url = sb.toString();
        Log.d("Client", "fetch: url=" + url);
        long start = System.nanoTime();
        HttpResponse response;
        try {
            HttpGet method = new HttpGet(url);
            response = client.execute(method);
        } catch (IOException e) {
            MuniAlertsApplication.analytics.trackEvent("network", name, "exception", 1);
            throw e;
        }
        // Elapsed nanoseconds divided by one million give milliseconds, so 250,000,000 ns reports
        // a duration of 250.
        long time = (System.nanoTime() - start) / 1000000;
        MuniAlertsApplication.analytics.trackEvent("network", name, "duration", (int) time);
        // Returns the body stream unread; the caller hands it to the parser.
        return response.getEntity().getContent();
    }

    public AgencyListResult getAgencyList()
            throws IOException, ParserConfigurationException, SAXException {
        // The cached list is the same instance the handler built, so every caller shares it.
        List<Agency> agencies = (List<Agency>) cache.get("agencyList");
        if (agencies == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("command", "agencyList");
            InputStream content = fetch(params, "agencyList");
            AgencyHandler handler = new AgencyHandler();
            parser.parse(content, handler);
            agencies = handler.getAgencies();
            // The list is stored only after a successful parse; an exception from fetch or parse
            // leaves the cache empty, so the next call retries.
            cache.put("agencyList", agencies);
        } else {
            MuniAlertsApplication.analytics.trackEvent("cache", "agencyList", "hit", 1);
        }
        return new AgencyListResult(agencies);
    }

    public PredictionResult getPredictions(String agencyTag, String routeTag, String stopTag)
            throws IOException, ParserConfigurationException, SAXException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("a", agencyTag);
        params.put("command", "predictions");
        params.put("r", routeTag);
        params.put("s", stopTag);
        params.put("useShortTitles", "true");
        InputStream content = fetch(params, "prediction");
        PredictionHandler handler = new PredictionHandler();
        parser.parse(content, handler);
        // handler.getPredictions sorts the list soonest first before it is wrapped.
        return new PredictionResult(handler.getPredictions(), handler.getMessages(),
            handler.isError());
    }

    public RouteConfig getRouteConfig(String agencyTag, String routeTag)
            throws IOException, ParserConfigurationException, SAXException {
        // The key combines both tags, for example routeConfig-a1-r5, so each agency and route pair
        // is cached separately.
        String key = "routeConfig-" + agencyTag + "-" + routeTag;
        RouteConfig routeConfig = (RouteConfig) cache.get(key);
        if (routeConfig == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("a", agencyTag);
            params.put("command", "routeConfig");
            params.put("r", routeTag);
            InputStream content = fetch(params, "routeConfig");
            RouteConfigHandler routeHandler = new RouteConfigHandler();
            parser.parse(content, routeHandler);
            // This is null if the response held no route element; a null value is cached but reads
            // back as a miss, so such a route is fetched again on each call.
            routeConfig = routeHandler.getRouteConfig();
            cache.put(key, routeConfig);
        } else {
            MuniAlertsApplication.analytics.trackEvent("cache", "routeConfig", "hit", 1);
        }
        return routeConfig;
    }

    public RouteListResult getRouteList(String agencyTag)
            throws IOException, ParserConfigurationException, SAXException {
        // Keyed per agency, so the route lists of different agencies do not overwrite each other.
        String key = "routeList-" + agencyTag;
        List<Route> routes = (List<Route>) cache.get(key);
        if (routes == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("a", agencyTag);
            params.put("command", "routeList");
            InputStream content = fetch(params, "routeList");
            RouteHandler handler = new RouteHandler();
            parser.parse(content, handler);
            routes = handler.getRoutes();
            cache.put(key, routes);
        } else {
            MuniAlertsApplication.analytics.trackEvent("cache", "routeList", "hit", 1);
        }
        return new RouteListResult(routes);
    }

    public static class AgencyListResult {
        public List<Agency> agencies;

        AgencyListResult(List<Agency> agencies) {
            super();
            this.agencies = agencies;
        }
    }

    /**
     * Starts itself in the constructor, so creating the object is enough to begin the request; the
     * callback runs on this worker thread, not on the caller's thread.
     */
    public static class AgencyListTask extends Thread {
        private TransitClient client;
        private AgencyListCallback callback;

        public AgencyListTask(TransitClient client, AgencyListCallback callback) {
            super();
            this.client = client;
            this.callback = callback;
            start();
        }

        @Override
        public void run() {
            // The try also wraps the callback, so an exception thrown by onAgencyList is passed to
            // onError as well.
            try {
                AgencyListResult result = client.getAgencyList();
                callback.onAgencyList(result);
            } catch (Exception e) {
                callback.onError(e);
            }
        }

        public interface AgencyListCallback {
            void onError(Exception e);

            void onAgencyList(AgencyListResult agencyList);
        }
    }

    public static class PredictionResult {
        public List<Prediction> predictions;
        public List<String> messages;
        /**
         * Package-private and read directly by PredictionTask; true when the response contained an
         * Error element.
         */
        boolean error;

        public PredictionResult(List<Prediction> predictions, List<String> messages, boolean error) {
            super();
            this.predictions = predictions;
            this.messages = messages;
            this.error = error;
        }
    }

    /**
     * Follows the same pattern as AgencyListTask: it starts on construction and reports on its own
     * thread.
     */
    public static class PredictionTask extends Thread {
        private TransitClient client;
        private PredictionCallback callback;
        private String agencyTag;
        private String routeTag;
        private String stopTag;

        public PredictionTask(TransitClient client, PredictionCallback callback, String agencyTag,
                String routeTag, String stopTag) {
            super();
            this.client = client;
            this.callback = callback;
            this.agencyTag = agencyTag;
            this.routeTag = routeTag;
            this.stopTag = stopTag;
            start();
        }

        @Override
        public void run() {
            try {
                PredictionResult result = client.getPredictions(agencyTag, routeTag, stopTag);
                // Passes the error flag alongside the lists, so a response with an Error element
                // still arrives through onPredictions rather than onError.
                callback.onPredictions(result.predictions, result.messages, result.error);
            } catch (Exception e) {
                callback.onError(e);
            }
        }

        public interface PredictionCallback {
            void onError(Exception e);

            void onPredictions(List<Prediction> predictions, List<String> messages, boolean error);
        }
    }

    /**
     * Runs getRouteConfig on its own thread; a cached configuration still reaches the callback
     * from that thread.
     */
    public static class RouteConfigTask extends Thread {
        private TransitClient client;
        private RouteConfigCallback callback;
        private String agencyTag;
        private String routeTag;

        public RouteConfigTask(TransitClient client, RouteConfigCallback callback, String agencyTag,
                String routeTag) {
            super();
            this.client = client;
            this.callback = callback;
            this.agencyTag = agencyTag;
            this.routeTag = routeTag;
            start();
        }

        @Override
        public void run() {
            try {
                RouteConfig routeConfig = client.getRouteConfig(agencyTag, routeTag);
                // routeConfig can be null here when the response had no route element.
                callback.onRouteConfig(routeConfig);
            } catch (Exception e) {
                callback.onError(e);
            }
        }

        public interface RouteConfigCallback {
            void onError(Exception e);

            void onRouteConfig(RouteConfig routeConfig);
        }
    }

    public static class RouteListResult {
        public List<Route> routes;

        RouteListResult(List<Route> routes) {
            super();
            this.routes = routes;
        }
    }

    /**
     * Runs getRouteList on a new thread started from the constructor.
     */
    public static class RouteListTask extends Thread {
        private TransitClient client;
        private RouteListCallback callback;
        private String agencyTag;

        public RouteListTask(TransitClient client, RouteListCallback callback, String agencyTag) {
            super();
            this.client = client;
            this.callback = callback;
            this.agencyTag = agencyTag;
            start();
        }

        @Override
        public void run() {
            try {
                RouteListResult result = client.getRouteList(agencyTag);
                callback.onRouteList(result);
            } catch (Exception e) {
                // Network, parse and callback exceptions all arrive here.
                callback.onError(e);
            }
        }

        public interface RouteListCallback {
            void onRouteList(RouteListResult routeList);

            void onError(Exception e);
        }
    }
}
