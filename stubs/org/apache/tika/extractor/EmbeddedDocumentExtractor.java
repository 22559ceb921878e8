// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.extractor;

import java.io.IOException;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

// Receives the documents embedded in a parsed one; the caller hands it in through the context
public interface EmbeddedDocumentExtractor {

    boolean shouldParseEmbedded(Metadata metadata, ParseContext context);

    void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata metadata,
                       ParseContext context, boolean outputHtml) throws SAXException, IOException;
}
