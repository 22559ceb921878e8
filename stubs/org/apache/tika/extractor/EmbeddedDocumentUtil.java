// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.extractor;

import java.util.Locale;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

public final class EmbeddedDocumentUtil {

    private static final String WARNING = "X-TIKA:EXCEPTION:warn";

    // Used when the caller hands in no extractor: embedded documents are then not wanted
    private static final EmbeddedDocumentExtractor DECLINING = new EmbeddedDocumentExtractor() {
        @Override
        public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
            return false;
        }

        @Override
        public void parseEmbedded(TikaInputStream stream, ContentHandler handler,
                                  Metadata metadata, ParseContext context, boolean outputHtml) {
        }
    };

    public enum EmbeddedResourcePrefix { IMAGE, THUMBNAIL }

    private EmbeddedDocumentUtil() {
    }

    public static EmbeddedDocumentExtractor getEmbeddedDocumentExtractor(ParseContext context) {
        EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
        return extractor == null ? DECLINING : extractor;
    }

    // Names the resource after its prefix, its number and its media type: image-0.jpeg
    public static void setGeneratedResourceName(Metadata metadata, EmbeddedResourcePrefix prefix,
                                                int number, String mediaType) {
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY,
                prefix.name().toLowerCase(Locale.ROOT) + "-" + number + "."
                        + mediaType.substring(mediaType.indexOf('/') + 1));
    }

    public static void recordException(Throwable t, Metadata metadata, ParseContext context) {
        metadata.set(WARNING, t.getClass().getName() + ": " + t.getMessage());
    }
}
