/*
 * Models one transit agency and a SAX handler that turns a parsed XML response into a list of
 * agencies in document order; TransitClient reads that list once parsing ends.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Agency {
    private String tag;
    private String title;
    private String regionTitle;

    public Agency(String tag, String title, String regionTitle) {
        super();
        this.tag = tag;
        this.title = title;
        this.regionTitle = regionTitle;
    }

    public String getRegionTitle() {
        return regionTitle;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public static class AgencyHandler extends DefaultHandler {

        private List<Agency> agencies = new ArrayList<Agency>();

        public List<Agency> getAgencies() {
            return agencies;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String tag = attributes.getValue("tag");
            if (tag != null) {
                agencies.add(new Agency(tag, attributes.getValue("title"),
                    attributes.getValue("regionTitle")));
            }
        }

    }
}
