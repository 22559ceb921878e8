// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.sax;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

// Passes every event on to the given handler, inside an XHTML html, head and body
public class XHTMLContentHandler extends XMLFilterImpl {

    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    public XHTMLContentHandler(ContentHandler handler, Metadata metadata, ParseContext context) {
        setContentHandler(handler);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        start("html");
        start("head");
        end("head");
        start("body");
    }

    @Override
    public void endDocument() throws SAXException {
        end("body");
        end("html");
        super.endDocument();
    }

    private void start(String name) throws SAXException {
        startElement(XHTML, name, name, new AttributesImpl());
    }

    private void end(String name) throws SAXException {
        endElement(XHTML, name, name);
    }
}
