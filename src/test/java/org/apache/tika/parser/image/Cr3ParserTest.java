/*
 * Tests the CR3 parser on small files built in memory from nested boxes, each a 4-byte big-endian
 * size, a 4-byte type and a payload, and parsed as one concatenation. All tests share one context,
 * whose extractor records the metadata and bytes of each embedded document it accepts. The wanted
 * flag decides whether it accepts. The EXIF data puts one single-entry TIFF in each CMT box inside
 * moov. The thumbnail, preview and header helpers lay out THMB and PRVW records with width, height
 * and JPEG length at fixed record offsets.
 */
package org.apache.tika.parser.image;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.apache.tika.config.JsonConfig;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.junit.jupiter.api.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

class Cr3ParserTest {

    /**
     * A minimal JPEG of six bytes: the start and end markers around two data bytes. Tests compare
     * embedded bytes to it and use its length as the recorded JPEG length.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
    /**
     * The expected keys put CMT1 under Exif IFD0, CMT2 under Exif SubIFD, CMT3 under Canon
     * Makernote and CMT4 under GPS. So the box a TIFF sits in decides the directory its tag number
     * is read against.
     */
    private static final byte[] EXIF = moov(box("CMT1", tiff(0x010f, "Canon")),
            box("CMT2", tiff(0xa434, "RF50mm F1.8")), box("CMT3", tiff(0x0006, "Canon EOS R5")),
            box("CMT4", tiff(0x0012, "WGS-84")));
    private static final byte[] XMP = uuid("be7acfcb97a942e89c71999491e3afac", ("<x:xmpmeta"
            + " xmlns:x='adobe:ns:meta/'><rdf:RDF"
            + " xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description"
            + " xmlns:xmp='http://ns.adobe.com/xap/1.0/' xmp:Rating='4'/></rdf:RDF></x:xmpmeta>")
            .getBytes(ISO_8859_1));

    private final ParseContext context = new ParseContext();
    // What the extractor was handed: the metadata and the bytes of each embedded document
    private final List<Metadata> embedded = new ArrayList<>();
    private final List<byte[]> embeddedBytes = new ArrayList<>();
    /**
     * The extractor reads this on every offer, so a test can switch acceptance off partway
     * through.
     */
    private boolean wanted = true;

    Cr3ParserTest() {
        context.set(EmbeddedDocumentExtractor.class, new EmbeddedDocumentExtractor() {
            @Override
            public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
                return wanted;
            }

            @Override
            public void parseEmbedded(TikaInputStream stream, ContentHandler handler,
                                      Metadata metadata, ParseContext context, boolean outputHtml)
                    throws IOException {
                // Both lists grow in order of offer, so index 0 is the first embedded document
                // accepted.
                embedded.add(metadata);
                embeddedBytes.add(stream.readAllBytes());
            }
        });
    }

    @Test
    void exifRecordsLandUnderTheirDirectories() throws Exception {
        Metadata metadata = parse(new Cr3Parser(), EXIF);
        assertEquals("Canon", metadata.get("Exif IFD0:Make"));
        assertEquals("RF50mm F1.8", metadata.get("Exif SubIFD:Lens Model"));
        assertEquals("Canon EOS R5", metadata.get("Canon Makernote:Image Type"));
        assertEquals("WGS-84", metadata.get("GPS:GPS Map Datum"));
    }

    @Test
    void xmpPacketLands() throws Exception {
        assertEquals("4", parse(new Cr3Parser(), XMP).get("xmp:Rating"));
    }

    @Test
    void thumbnailAndPreviewReachTheExtractor() throws Exception {
        // The THMB record sits inside moov and the PRVW record in a later top-level uuid box. The
        // thumbnail is therefore offered first.
        parse(new Cr3Parser(), moov(thumbnail(JPEG.length)), preview(JPEG.length));
        assertEquals(2, embedded.size());
        // The 160 by 120 and 1620 by 1080 sizes are the ones header wrote into each record.
        assertEmbedded(0, "THUMBNAIL", "thumbnail-0.jpeg", "160", "120");
        assertEmbedded(1, "INLINE", "image-0.jpeg", "1620", "1080");
    }

    @Test
    void settingsAreReadAndUnknownKeysRefused() throws Exception {
        // An empty JSON object sets nothing and is accepted, and the EXIF still comes through.
        Cr3Parser configured = new Cr3Parser(new JsonConfig("{}"));
        assertEquals("Canon", parse(configured, EXIF).get("Exif IFD0:Make"));
        JsonConfig unknown = new JsonConfig("{\"unknown\": true}");
        assertThrows(IllegalArgumentException.class, () -> new Cr3Parser(unknown));
        // Settings carried in the context under cr3-parser are read on each parse. So a parser
        // built with valid settings still fails when the request carries an unknown key.
        context.setJsonConfig("cr3-parser", unknown);
        assertThrows(IllegalArgumentException.class, () -> parse(configured, EXIF));
    }

    @Test
    void supportsCr3() {
        assertEquals(Set.of(MediaType.image("x-canon-cr3")),
                new Cr3Parser().getSupportedTypes(context));
    }

    @Test
    void malformedXmpIsRecordedAndExifStillComes() throws Exception {
        // The packet is cut off after its opening tag. The failure is recorded as a warning naming
        // TikaException, and the EXIF box after it is still read.
        byte[] bad = uuid("be7acfcb97a942e89c71999491e3afac", "<x:xmpmeta".getBytes(ISO_8859_1));
        Metadata metadata = parse(new Cr3Parser(), bad, EXIF);
        assertTrue(metadata.get("X-TIKA:EXCEPTION:warn").contains("TikaException"));
        assertEquals("Canon", metadata.get("Exif IFD0:Make"));
    }

    @Test
    void onlyJpegDataIsPassedOnAndOnlyWhenWanted() throws Exception {
        // This THMB record holds six zero bytes rather than JPEG data and is not offered, while
        // the preview after it still is.
        byte[] notJpeg = box("THMB", header(12, 16, 160, 120, 6), new byte[6]);
        parse(new Cr3Parser(), moov(notJpeg), preview(JPEG.length));
        assertEquals(1, embedded.size());
        assertEquals("INLINE", embedded.get(0).get("embeddedResourceType"));

        // With offers declined, the thumbnail below adds nothing, so the count stays at the one
        // left from before.
        wanted = false;
        parse(new Cr3Parser(), moov(thumbnail(JPEG.length)));
        assertEquals(1, embedded.size());
    }

    @Test
    void malformedTopLevelBoxEndsTheParseAndKeepsWhatCameBefore() throws Exception {
        // After the too small header, an 8-byte box would start 4 bytes in if it were taken
        for (int size : new int[] {4, 1000}) {
            // Size 4 is smaller than a box header and 1000 runs past the file. Either way the
            // parse stops here: the EXIF before is kept and the XMP after is never read.
            byte[] bad = ByteBuffer.allocate(12).putInt(size).putInt(8)
                    .put("free".getBytes(ISO_8859_1)).array();
            Metadata metadata = parse(new Cr3Parser(), EXIF, bad, XMP);
            assertEquals("Canon", metadata.get("Exif IFD0:Make"));
            assertNull(metadata.get("xmp:Rating"));
        }
        // A preview box that runs past the file is not read, though its record is whole
        byte[] cut = preview(JPEG.length);
        // One more than the buffer length makes the box claim a byte the file lacks, while the
        // PRVW record inside stays whole.
        ByteBuffer.wrap(cut).putInt(0, cut.length + 1);
        parse(new Cr3Parser(), cut);
        assertTrue(embedded.isEmpty());
        // Size 1 means a 64-bit size follows the type, as in ISO base media files; here it is 20,
        // the whole box. The XMP after it is found, so that size is used to step over the box.
        byte[] wide = ByteBuffer.allocate(20).putInt(1).put("free".getBytes(ISO_8859_1))
                .putLong(20).array();
        assertEquals("4", parse(new Cr3Parser(), wide, XMP).get("xmp:Rating"));
    }

    @Test
    void jpegRunningPastItsRecordIsIgnored() throws Exception {
        // A recorded length of 7 against six JPEG bytes puts each JPEG's end one byte past its
        // THMB or PRVW box, and neither is offered.
        parse(new Cr3Parser(), moov(thumbnail(JPEG.length + 1)), preview(JPEG.length + 1));
        assertTrue(embedded.isEmpty());
    }

    private void assertEmbedded(int index, String type, String name, String width,
                                String length) {
        Metadata metadata = embedded.get(index);
        assertEquals("image/jpeg", metadata.get("Content-Type"));
        assertEquals(type, metadata.get("embeddedResourceType"));
        assertEquals(name, metadata.get("resourceName"));
        assertEquals(width, metadata.get("tiff:ImageWidth"));
        assertEquals(length, metadata.get("tiff:ImageLength"));
        assertArrayEquals(JPEG, embeddedBytes.get(index));
    }

    /**
     * Returns fresh metadata each call, but the extractor's lists are never cleared, so several
     * parses within one test add up.
     */
    private Metadata parse(Cr3Parser parser, byte[]... boxes) throws Exception {
        Metadata metadata = new Metadata();
        try (TikaInputStream stream = TikaInputStream.get(concat(boxes))) {
            parser.parse(stream, new DefaultHandler(), metadata, context);
        }
        return metadata;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * The size counts the 8-byte header: box("free") with no payload gives size 8 followed by the
     * four type letters.
     */
    private static byte[] box(String type, byte[]... parts) {
        byte[] payload = concat(parts);
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(ISO_8859_1)).put(payload).array();
    }

    private static byte[] uuid(String hex, byte[]... parts) {
        // The 16 bytes parsed from hex follow the uuid type as the box's identifier.
        return box("uuid", HexFormat.of().parseHex(hex), concat(parts));
    }

    private static byte[] moov(byte[]... records) {
        // Every record passed in ends up two levels deep, in a uuid box inside moov.
        return box("moov", uuid("85c0b687820f11e08111f4ce462b6a48", records));
    }

    // A THMB record: width at record offset 12, jpeg length at 16
    private static byte[] thumbnail(int jpegLength) {
        return box("THMB", header(12, 16, 160, 120, jpegLength), JPEG);
    }

    // The preview box: uuid, 8 bytes, then a PRVW record with width at 14, jpeg length at 20
    private static byte[] preview(int jpegLength) {
        // The 8 zero bytes come after the identifier and before the PRVW box.
        return uuid("eaf42b5e1c984b88b9fbb7dc406e4d16", new byte[8],
                box("PRVW", header(14, 20, 1620, 1080, jpegLength), JPEG));
    }

    // The 16 bytes between a record's type and its jpeg, placed by record offset
    private static byte[] header(int widthAt, int lengthAt, int width, int height, int length) {
        // Record offsets count from the record's start, and its 8-byte size and type precede these
        // 16 bytes, hence the minus 8. For THMB, width 160 lands at index 4, height at 6 and
        // length at 8. For PRVW they land at 6, 8 and 12. ByteBuffer writes big-endian by default.
        return ByteBuffer.allocate(16).putShort(widthAt - 8, (short) width)
                .putShort(widthAt - 6, (short) height).putInt(lengthAt - 8, length).array();
    }

    // A little-endian TIFF of one IFD holding one ASCII entry, longer than 4 bytes
    private static byte[] tiff(int tag, String value) {
        // The layout is an 8-byte header (II, 42, IFD offset 8), a 2-byte entry count, one 12-byte
        // entry (tag, type 2, count, offset 26), a 4-byte next-IFD offset of 0, and then the text
        // at 26. Counting the NUL, "Canon" is 6 bytes, too many to sit inside the entry, so the
        // entry points to offset 26.
        byte[] text = (value + "\0").getBytes(ISO_8859_1);
        return ByteBuffer.allocate(26 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'I', 'I', 42, 0}).putInt(8).putShort((short) 1)
                .putShort((short) tag).putShort((short) 2).putInt(text.length).putInt(26)
                .putInt(0).put(text).array();
    }
}
