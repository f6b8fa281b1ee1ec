/*
 * Models one route by tag and title, plus a SAX handler that lists routes in document order from a
 * parsed route list response.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Route {
    private String tag;
    private String title;

    public Route(String tag, String title) {
        super();
        this.tag = tag;
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public static class RouteHandler extends DefaultHandler {

        private List<Route> routes = new ArrayList<Route>();

        public List<Route> getRoutes() {
            return routes;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String tag = attributes.getValue("tag");
            if (tag != null) {
                routes.add(new Route(tag, attributes.getValue("title")));
            }
        }

    }
}
