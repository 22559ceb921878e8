// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.parser.xmp;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPIterator;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.IteratorOptions;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;

import java.io.IOException;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.SAXException;

public class XmpExtractor {

    // Sets each leaf property that has a value under its path, such as dc:creator[1]
    public void extract(byte[] xmp, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        try {
            XMPIterator properties = XMPMetaFactory.parseFromBuffer(xmp)
                    .iterator(new IteratorOptions().setJustLeafnodes(true));
            while (properties.hasNext()) {
                XMPPropertyInfo property = (XMPPropertyInfo) properties.next();
                if (property.getPath() != null && property.getValue() != null
                        && !property.getValue().isEmpty()) {
                    metadata.set(property.getPath(), property.getValue());
                }
            }
        } catch (XMPException e) {
            throw new TikaException("Can't read the XMP packet", e);
        }
    }
}
