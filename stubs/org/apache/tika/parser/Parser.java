// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.parser;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface Parser extends Serializable {

    Set<MediaType> getSupportedTypes(ParseContext context);

    void parse(TikaInputStream stream, ContentHandler handler, Metadata metadata,
               ParseContext context) throws IOException, SAXException, TikaException;
}
