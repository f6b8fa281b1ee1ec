/*
 * Stand-in for the public transit XML feed and the ad-keyword host, which cannot be reached from
 * here: an HTTP server on 127.0.0.1 that answers the feed's commands (agencyList, routeList,
 * routeConfig, predictions) from the timetable in transit.txt and the current time, and
 * GET /static/<name>.keywords with that name's keyword list. As a proxy it serves the same paths.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the pipe-separated records of transit.txt once, then answers every request by filtering
 * them with find on kind and leading fields. The feed handler checks agency, then route, then
 * stop, in that order, so an unknown agency gives its error for any command but agencyList. Feed
 * errors come back as an Error element with status 200, while an unknown keyword name gets a 404.
 */
public class FeedServer {
    private final List<String[]> records = new ArrayList<>();
    private final HttpServer server;

    /**
     * Starts serving on 127.0.0.1 at the given port; 0 picks a free one.
     */
    public FeedServer(int port) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                FeedServer.class.getResourceAsStream("transit.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    records.add(line.split("\\|"));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/publicXMLFeed", this::feed);
        server.createContext("/static/", this::keywords);
        server.start();
    }

    public String getFeedUrl() {
        return "http://127.0.0.1:" + getPort() + "/service/publicXMLFeed?";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records of a kind whose leading fields equal keys. */
    private List<String[]> find(String kind, String... keys) {
        List<String[]> found = new ArrayList<>();
        for (String[] record : records) {
            boolean match = record[0].equals(kind);
            for (int i = 0; match && i < keys.length; i++) {
                match = record[i + 1].equals(keys[i]);
            }
            if (match) {
                found.add(record);
            }
        }
        return found;
    }

    private void keywords(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/static/(.*)\\.keywords$", "$1");
        List<String[]> found = find("keywords", name);
        if (found.isEmpty()) {
            reply(exchange, 404, "text/plain", "no keywords for " + name);
        } else {
            reply(exchange, 200, "text/plain", found.get(0)[2]);
        }
    }

    private void feed(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String agency = query.get("a");
        String route = query.get("r");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n");
        String command = String.valueOf(query.get("command"));
        if (command.equals("agencyList")) {
            for (String[] a : find("agency")) {
                xml.append(element("agency", "tag", a[1], "title", a[2], "regionTitle", a[3])).append("/>\n");
            }
        } else if (find("agency", String.valueOf(agency)).isEmpty()) {
            error(xml, "Agency parameter \"a=" + agency + "\" is not valid.");
        } else if (command.equals("routeList")) {
            for (String[] r : find("route", agency)) {
                xml.append(element("route", "tag", r[2], "title", r[3])).append("/>\n");
            }
        } else if (find("route", agency, String.valueOf(route)).isEmpty()) {
            error(xml, "Route parameter \"r=" + route + "\" is not valid for agency " + agency + ".");
        } else if (command.equals("routeConfig")) {
            routeConfig(xml, find("route", agency, route).get(0));
        } else if (command.equals("predictions")) {
            predictions(xml, agency, route, query.get("s"));
        } else {
            error(xml, "Command \"" + command + "\" is not valid.");
        }
        reply(exchange, 200, "text/xml", xml.append("</body>\n").toString());
    }

    private void routeConfig(StringBuilder xml, String[] r) {
        xml.append(element("route", "tag", r[2], "title", r[3], "color", r[4], "oppositeColor", r[5])).append(">\n");
        for (String[] s : find("stop", r[1], r[2])) {
            xml.append(element("stop", "tag", s[3], "title", s[4], "lat", s[5], "lon", s[6])).append("/>\n");
        }
        for (String[] d : find("direction", r[1], r[2])) {
            xml.append(element("direction", "tag", d[3], "title", d[4], "useForUI", d[5])).append(">\n");
            for (String stop : d[7].split(" ")) {
                xml.append(element("stop", "tag", stop.split(":")[0])).append("/>\n");
            }
            xml.append("</direction>\n");
        }
        xml.append("</route>\n");
    }

    /**
     * Each direction passing the stop runs every headway minutes from midnight, reaching the stop
     * its offset later: the next three arrivals are counted from now.
     */
    private void predictions(StringBuilder xml, String agency, String route, String stop) {
        if (find("stop", agency, route, String.valueOf(stop)).isEmpty()) {
            error(xml, "Stop parameter \"s=" + stop + "\" is not valid for route " + route + ".");
            return;
        }
        int now = LocalTime.now().toSecondOfDay();
        xml.append(element("predictions", "routeTag", route, "stopTag", stop)).append(">\n");
        for (String[] d : find("direction", agency, route)) {
            String[] stops = d[7].split(" ");
            for (int i = 0; i < stops.length; i++) {
                String[] stopAndOffset = stops[i].split(":");
                if (!stopAndOffset[0].equals(stop)) {
                    continue;
                }
                int headway = Integer.parseInt(d[6]) * 60;
                // Headway and offset are minutes in the record. floorMod keeps the first wait
                // within [0, headway) even when the offset is earlier than now. For example, with
                // a headway of 10 and an offset of 3 at 00:05:00, floorMod(180 - 300, 600) is 480,
                // so the predictions are 480, 1080 and 1680 seconds (8, 18 and 28 minutes).
                int next = Math.floorMod(Integer.parseInt(stopAndOffset[1]) * 60 - now, headway);
                xml.append(element("direction", "title", d[4])).append(">\n");
                for (int k = 0; k < 3; k++) {
                    int seconds = next + k * headway;
                    xml.append(element("prediction", "seconds", String.valueOf(seconds),
                            "minutes", String.valueOf(seconds / 60), "isDeparture", String.valueOf(i == 0)))
                            .append("/>\n");
                }
                xml.append("</direction>\n");
            }
        }
        for (String[] m : find("message", agency)) {
            xml.append(element("message", "text", m[2])).append("/>\n");
        }
        xml.append("</predictions>\n");
    }

    private static void error(StringBuilder xml, String text) {
        xml.append("<Error shouldRetry=\"false\">").append(escape(text)).append("</Error>\n");
    }

    /** An opening tag without its closing bracket, attributes given as name, value pairs. */
    private static String element(String name, String... attributes) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i < attributes.length; i += 2) {
            sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
