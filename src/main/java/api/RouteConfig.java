/*
 * Holds a route's stops, indexed by tag, and the directions shown in the interface, each an
 * ordered list of stop tags that are resolved through getStop. RouteConfigHandler builds it from a
 * SAX stream with a small state machine. A route element creates the config, and direction
 * elements flagged for the interface open a direction. Stop elements are read as full stops or as
 * bare tags, depending on which of those elements came last.
 */
package api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RouteConfig {
    /**
     * Keyed by stop tag; adding a stop whose tag is already present replaces the earlier stop.
     */
    private Map<String, Stop> stopsByTag = new HashMap<>();
    private List<Direction> directions = new ArrayList<>();

    public RouteConfig(String tag, String title, String color, String oppositeColor) {
        super();
    }

    public void addDirection(Direction direction) {
        directions.add(direction);
    }

    public void addStop(Stop stop) {
        stopsByTag.put(stop.getTag(), stop);
    }

    public List<Direction> getDirections() {
        return directions;
    }

    /**
     * Returns null for a tag with no stop, for example a direction stop tag that was never
     * declared at route level.
     */
    public Stop getStop(String tag) {
        return stopsByTag.get(tag);
    }

    public static class Direction {

        /**
         * Keeps document order and duplicates, so it preserves the order in which the stops
         * appeared.
         */
        private List<String> stopTags = new ArrayList<>();
        private String tag;
        private String title;

        public Direction(String tag, String title) {
            super();
            this.tag = tag;
            this.title = title;
        }

        public void addStopTag(String stopTag) {
            stopTags.add(stopTag);
        }

        public List<String> getStopTags() {
            return stopTags;
        }

        public String getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }

    }

    public static class Stop {
        private String tag;
        private String title;
        private float lat;
        private float lon;

        public Stop(String tag, String title, float lat, float lon) {
            super();
            this.tag = tag;
            this.title = title;
            this.lat = lat;
            this.lon = lon;
        }

        public float getLat() {
            return lat;
        }

        public float getLon() {
            return lon;
        }

        public String getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class RouteConfigHandler extends DefaultHandler {

        private RouteConfig routeConfig = null;
        /**
         * Only startElement changes the state and end tags never reset it, so after the first
         * direction element, later stop elements are read as direction tags or ignored.
         */
        private ParseState state = ParseState.NONE;
        private Direction currentDirection = null;

        public RouteConfig getRouteConfig() {
            return routeConfig;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("route".equals(localName)) {
                state = ParseState.ROUTE;
                // A new route element starts a fresh config and discards any direction in
                // progress.
                currentDirection = null;
                routeConfig = new RouteConfig(attributes.getValue("tag"),
                    attributes.getValue("title"), attributes.getValue("color"),
                    attributes.getValue("oppositeColor"));
            } else if ("direction".equals(localName)) {
                if ("true".equals(attributes.getValue("useForUI"))) {
                    state = ParseState.DIRECTION;
                    currentDirection = new Direction(attributes.getValue("tag"), attributes.getValue("title"));
                    routeConfig.addDirection(currentDirection);
                } else {
                    // Directions not flagged for the interface switch to NONE, so their stops are
                    // skipped.
                    state = ParseState.NONE;
                    currentDirection = null;
                }
            } else if ("stop".equals(localName)) {
                // Stops directly under a route carry full data; under a direction only their tag
                switch (state) {
                    case ROUTE: {
                        float lat = Float.parseFloat(attributes.getValue("lat"));
                        float lon = Float.parseFloat(attributes.getValue("lon"));
                        routeConfig.addStop(
                            new Stop(attributes.getValue("tag"), attributes.getValue("title"), lat,
                                lon));
                    }
                    // NONE has no case here, so stops seen in that state are dropped.
                    break;
                    case DIRECTION: {
                        currentDirection.addStopTag(attributes.getValue("tag"));
                    }
                    break;
                }
            }
        }

        private enum ParseState {
            NONE, ROUTE, DIRECTION,
        }
    }
}
