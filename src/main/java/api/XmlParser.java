/*
 * Feeds one XML input stream through a SAX parser into the caller's handler, which keeps whatever
 * it collects; the stream is closed afterwards whether the parse succeeds or throws.
 */
package api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Namespace-aware SAX parsing, so the handlers receive each element's localName.
 */
public class XmlParser {
    private final SAXParserFactory factory = SAXParserFactory.newInstance();

    public XmlParser() {
        factory.setNamespaceAware(true);
    }

    public void parse(InputStream content, DefaultHandler handler)
            throws IOException, ParserConfigurationException, SAXException {
        try {
            // A new parser is built from the shared factory on each call.
            factory.newSAXParser().parse(content, handler);
        } finally {
            content.close();
        }
    }
}
