/*
 * Models one arrival or departure prediction, ordered by seconds remaining, and a SAX handler that
 * gathers predictions, messages and an error flag from a predictions response. The handler tags
 * each prediction with the most recent direction element seen. It sorts the list once, on first
 * read, so callers get the soonest prediction first.
 */
package api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import util.TimeFormat;

public class Prediction implements Comparable<Prediction> {
    private String direction;
    private int seconds;

    public Prediction(String direction, int seconds, boolean departure) {
        super();
        this.direction = direction;
        this.seconds = seconds;
    }

    @Override
    public int compareTo(Prediction another) {
        // Orders ascending by seconds: 120 against 300 gives -180, so the 120-second prediction
        // sorts first.
        return seconds - another.seconds;
    }

    public String getDirection() {
        return direction;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public String toString() {
        return TimeFormat.formatSeconds(seconds);
    }

    public static class PredictionHandler extends DefaultHandler {

        private String direction;
        private List<Prediction> predictions = new ArrayList<Prediction>();
        private List<String> messages = new ArrayList<String>();
        private boolean error = false;
        private boolean sorted = false;

        public List<String> getMessages() {
            return messages;
        }

        public List<Prediction> getPredictions() {
            // Sorts in place on the first call only; the flag keeps later calls from sorting the
            // same list again.
            if (!sorted) {
                Collections.sort(predictions);
                sorted = true;
            }
            return predictions;
        }

        public boolean isError() {
            return error;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            if ("direction".equals(localName)) {
                // Drops a leading Outbound or Inbound word, so a title of Inbound to Downtown
                // becomes to Downtown; every prediction that follows takes this value.
                direction = attributes.getValue("title").replaceFirst("^(Outbound|Inbound) ", "");
            } else if ("prediction".equals(localName)) {
                int seconds = Integer.parseInt(attributes.getValue("seconds"));
                boolean departure = Boolean.parseBoolean(attributes.getValue("isDeparture"));
                predictions.add(new Prediction(direction, seconds, departure));
            } else if ("message".equals(localName)) {
                messages.add(attributes.getValue("text"));
            } else if ("Error".equals(localName)) {
                error = true;
            }
        }
    }
}
