/*
 * Extracts metadata and embedded JPEG images from a CR3 file by walking its top-level ISO base
 * media boxes through a FileChannel opened on the input's path. The moov box supplies the Exif
 * directories from its CMT1 to CMT4 records and the thumbnail location. Two top-level uuid boxes
 * supply the preview location and the raw XMP bytes. After the scan, the XMP goes into the Tika
 * metadata and the Exif goes to ImageMetadataExtractor. Last, the thumbnail and then the preview
 * are re-read from the still-open channel and handed to the embedded document extractor.
 */
package org.apache.tika.parser.image;

import com.drew.imaging.tiff.TiffProcessingException;
import com.drew.imaging.tiff.TiffReader;
import com.drew.imaging.tiff.TiffStandard;
import com.drew.lang.ByteArrayReader;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifTiffHandler;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.exif.makernotes.CanonMakernoteDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.config.ConfigDeserializer;
import org.apache.tika.config.JsonConfig;
import org.apache.tika.config.RequestConfigurable;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TIFF;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.xmp.XmpExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

@RequestConfigurable
@TikaComponent(name = "cr3-parser")
public class Cr3Parser implements Parser {

    private static final long serialVersionUID = 7130874255196421580L;

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.singleton(MediaType.image("x-canon-cr3"));

    // Exif records and the thumbnail sit in this UUID box of the moov
    private static final byte[] METADATA_UUID = uuid("85c0b687820f11e08111f4ce462b6a48");
    // The preview sits in its own top-level UUID box
    private static final byte[] PREVIEW_UUID = uuid("eaf42b5e1c984b88b9fbb7dc406e4d16");
    // XMP in its own box as well
    private static final byte[] XMP_UUID = uuid("be7acfcb97a942e89c71999491e3afac");
    /**
     * Each uuid box carries this many identifier bytes right after its header, so payload offsets
     * skip them before reading records or XMP.
     */
    private static final int UUID_LENGTH = 16;
    // bytes between the uuid of the preview box and its records
    private static final int PREVIEW_CHILDREN_OFFSET = 8;
    // box header, version and the image sizes precede the embedded jpeg
    private static final int JPEG_OFFSET = 24;

    /**
     * The three caps bound the buffers that readBytes allocates: a larger TIFF block is skipped, a
     * larger preview makes readRecord return null, and larger XMP is ignored.
     */
    private static final int MAX_TIFF_BLOCK = 4 * 1024 * 1024;
    private static final int MAX_PREVIEW = 64 * 1024 * 1024;
    private static final int MAX_XMP = 1024 * 1024;

    /**
     * ImageMetadataConfig.resolve uses this only when the ParseContext holds no config under
     * "cr3-parser".
     */
    private final ImageMetadataConfig defaultConfig;

    public Cr3Parser() {
        this(new ImageMetadataConfig());
    }

    public Cr3Parser(ImageMetadataConfig config) {
        this.defaultConfig = config;
    }

    public Cr3Parser(JsonConfig jsonConfig) {
        this(ConfigDeserializer.buildConfig(jsonConfig, ImageMetadataConfig.class));
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    // An embedded jpeg, with width and height as given in its record header
    private record Jpeg(long offset, int length, int width, int height) {
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        // The parser reads the file by random access through this path instead of consuming the
        // stream.
        Path path = tis.getPath();

        // Read the exif from the CMTn records of the metadata box
        com.drew.metadata.Metadata exif = new com.drew.metadata.Metadata();
        // The thumbnail and the preview are located by offset and read later
        Jpeg thumbnail = null;
        Jpeg preview = null;
        byte[] xmp = null;

        // The channel stays open until after emit, because only offsets are stored for the images
        // and their bytes are read at the end.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long length = channel.size();
            long pos = 0;
            // Box.read returns null on a malformed header, which ends the scan. Otherwise box.end
            // is at least 8 bytes past pos, so every pass advances.
            while (pos + 8 <= length) {
                Box box = Box.read(channel, pos, length);
                if (box == null) {
                    break;
                }
                if (box.is("moov")) {
                    // Exif directories accumulate across moov boxes, but a later moov box replaces
                    // the thumbnail, possibly with null.
                    thumbnail = readMoov(channel, box, exif);
                } else if (box.is("uuid") && box.hasUuid(channel, PREVIEW_UUID)) {
                    // the records of the preview box follow the uuid and an 8-byte header
                    long children = box.payload + UUID_LENGTH;
                    // PRVW keeps its width at header offset 10 and its JPEG length at 16, where
                    // THMB uses 8 and 12.
                    preview = readRecord(channel, children + PREVIEW_CHILDREN_OFFSET,
                            box.end, "PRVW", 10, 16);
                } else if (box.is("uuid") && box.hasUuid(channel, XMP_UUID)) {
                    long xmpLength = box.end - box.payload - UUID_LENGTH;
                    // The MAX_XMP bound also guarantees that the length fits the int cast.
                    if (xmpLength > 0 && xmpLength <= MAX_XMP) {
                        xmp = readBytes(channel, box.payload + UUID_LENGTH, (int) xmpLength);
                    }
                }
                pos = box.end;
            }

            if (xmp != null) {
                // SecurityException propagates. Any other XMP failure is recorded in the metadata
                // so that Exif and images are still extracted.
                try {
                    new XmpExtractor().extract(xmp, metadata, context);
                } catch (SecurityException e) {
                    throw e;
                } catch (IOException | SAXException | TikaException | RuntimeException e) {
                    EmbeddedDocumentUtil.recordException(e, metadata, context);
                }
            }
            try {
                new ImageMetadataExtractor(metadata,
                        ImageMetadataConfig.resolve(context, "cr3-parser", defaultConfig)
                ).handle(exif);
            } catch (MetadataException e) {
                throw new TikaException("Can't read the CR3 Exif data", e);
            }

            XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
            xhtml.startDocument();
            // The thumbnail is emitted before the preview, so it is the first embedded document.
            if (thumbnail != null) {
                emit(channel, thumbnail, TikaCoreProperties.EmbeddedResourceType.THUMBNAIL, xhtml,
                        context);
            }
            if (preview != null) {
                emit(channel, preview, TikaCoreProperties.EmbeddedResourceType.INLINE, xhtml,
                        context);
            }
            xhtml.endDocument();
        }
    }

    private static Jpeg readMoov(FileChannel channel, Box moov, com.drew.metadata.Metadata exif)
            throws IOException {
        // Only the first metadata uuid box inside moov is read, and its thumbnail is returned. A
        // malformed child header, or no such box, yields null.
        for (long child = moov.payload; child + 8 <= moov.end;) {
            Box box = Box.read(channel, child, moov.end);
            if (box == null) {
                return null;
            }
            if (box.is("uuid") && box.hasUuid(channel, METADATA_UUID)) {
                Jpeg thumbnail = null;
                long pos = box.payload + UUID_LENGTH;
                while (pos + 8 <= box.end) {
                    Box record = Box.read(channel, pos, box.end);
                    if (record == null) {
                        break;
                    }
                    switch (record.type) {
                        // Each CMT record is a complete TIFF. The class names the directory that
                        // its first IFD fills.
                        case "CMT1" -> readExif(channel, record, exif, ExifIFD0Directory.class);
                        case "CMT2" -> readExif(channel, record, exif, ExifSubIFDDirectory.class);
                        case "CMT3" -> readExif(channel, record, exif, CanonMakernoteDirectory.class);
                        case "CMT4" -> readExif(channel, record, exif, GpsDirectory.class);
                        // The search starts at this record's own offset so that readRecord finds
                        // it directly. If several THMB records exist, the last one wins.
                        case "THMB" -> thumbnail = readRecord(channel, record.offset, box.end, "THMB",
                                8, 12);
                        default -> {
                            // other records are skipped
                        }
                    }
                    pos = record.end;
                }
                return thumbnail;
            }
            child = box.end;
        }
        return null;
    }

    private static void readExif(FileChannel channel, Box record, com.drew.metadata.Metadata exif,
                                 Class<? extends Directory> firstDirectory) throws IOException {
        long size = record.end - record.payload;
        // A TIFF header alone is 8 bytes, so a block of 8 or fewer has no directory to read.
        if (size <= 8 || size > MAX_TIFF_BLOCK) {
            return;
        }
        byte[] tiff = readBytes(channel, record.payload, (int) size);
        try {
            // Any failure is swallowed. Directories already added to exif stay, and the other
            // records are still read.
            new TiffReader().processTiff(new ByteArrayReader(tiff),
                    new StartingDirectoryHandler(exif, firstDirectory), 0);
        } catch (TiffProcessingException | IOException e) {
            // keep whatever was read before the error
        }
    }

    // Finds the record of the given type and the jpeg it holds. sizeOffset and lengthOffset
    // are positions in the record header that follows the size field.
    private static Jpeg readRecord(FileChannel channel, long start, long end, String type,
                                   int sizeOffset, int lengthOffset) throws IOException {
        // Both callers pass record types, which are checked here by four-letter type.
        for (long record = start; record + 8 <= end;) {
            Box box = Box.read(channel, record, end);
            if (box == null) {
                return null;
            }
            if (box.is(type)) {
                if (box.end - box.offset < JPEG_OFFSET) {
                    return null;
                }
                // The header bytes start after the 4-byte size field, so a header index n is box
                // byte n+4. For PRVW the width is at box bytes 14-15, the height at 16-17 and the
                // length at 20-23. The JPEG itself begins at box byte 24.
                ByteBuffer header =
                        ByteBuffer.wrap(readBytes(channel, box.offset + 4, JPEG_OFFSET - 4));
                // The length is unsigned. At least 2 bytes are required because emit reads the
                // first two, and the JPEG must end inside its box.
                long jpegLength = header.getInt(lengthOffset) & 0xffffffffL;
                long offset = box.offset + JPEG_OFFSET;
                if (jpegLength < 2 || jpegLength > box.end - offset || jpegLength > MAX_PREVIEW) {
                    return null;
                }
                // Both dimensions are read as unsigned 16-bit big-endian values.
                return new Jpeg(offset, (int) jpegLength, header.getShort(sizeOffset) & 0xffff,
                        header.getShort(sizeOffset + 2) & 0xffff);
            }
            record = box.end;
        }
        return null;
    }

    private static void emit(FileChannel channel, Jpeg jpeg,
                             TikaCoreProperties.EmbeddedResourceType type, XHTMLContentHandler xhtml,
                             ParseContext context) throws IOException, SAXException {
        // The offset and length were bounded by readRecord, so this read stays inside the record's
        // box.
        byte[] bytes = readBytes(channel, jpeg.offset(), jpeg.length());
        // Only data starting with a JPEG marker is passed on
        boolean isJpeg = (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        if (!isJpeg) {
            return;
        }
        Metadata metadata = Metadata.newInstance(context);
        metadata.set(HttpHeaders.CONTENT_TYPE, "image/jpeg");
        metadata.set(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE, type.name());
        // Both images get index 0. The prefix separates thumbnail from image names.
        EmbeddedDocumentUtil.setGeneratedResourceName(metadata,
                type == TikaCoreProperties.EmbeddedResourceType.THUMBNAIL ?
                        EmbeddedDocumentUtil.EmbeddedResourcePrefix.THUMBNAIL :
                        EmbeddedDocumentUtil.EmbeddedResourcePrefix.IMAGE,
                0, "image/jpeg");
        // The width and height come from the record header, not from the JPEG data.
        metadata.set(TIFF.IMAGE_WIDTH, jpeg.width());
        metadata.set(TIFF.IMAGE_LENGTH, jpeg.height());

        EmbeddedDocumentExtractor extractor =
                EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
        // If the extractor declines, the bytes read above are simply dropped.
        if (!extractor.shouldParseEmbedded(metadata, context)) {
            return;
        }
        try (TikaInputStream image = TikaInputStream.get(bytes)) {
            extractor.parseEmbedded(image, xhtml, metadata, context, true);
        }
    }

    /**
     * A positional read can return fewer bytes than requested, hence the loop. It does not move
     * the channel position. A result of -1 means the file ended before length bytes, which becomes
     * an IOException.
     */
    private static byte[] readBytes(FileChannel channel, long offset, int length)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, offset + buffer.position()) < 0) {
                throw new IOException("unexpected end of the CR3 file");
            }
        }
        return buffer.array();
    }

    /**
     * The string must hold 32 hex digits. Each pair becomes one byte, in order.
     */
    private static byte[] uuid(String hex) {
        byte[] bytes = new byte[UUID_LENGTH];
        for (int i = 0; i < UUID_LENGTH; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // A box header: where the box starts, where its payload starts, where it ends and its
    // four-letter type.
    private static final class Box {
        final long offset;
        final long payload;
        final long end;
        final String type;

        private Box(long offset, long payload, long end, String type) {
            this.offset = offset;
            this.payload = payload;
            this.end = end;
            this.type = type;
        }

        /**
         * Returns null when the header does not fit before limit, or when the declared size is
         * smaller than the header or runs past limit. Callers treat null as the end of their scan.
         */
        static Box read(FileChannel channel, long offset, long limit) throws IOException {
            if (offset + 8 > limit) {
                return null;
            }
            ByteBuffer header =
                    ByteBuffer.wrap(readBytes(channel, offset, 8));
            long size = header.getInt(0) & 0xffffffffL;
            // ISO-8859-1 maps each byte to one char, so the type always has exactly four
            // characters.
            String type = new String(header.array(), 4, 4, StandardCharsets.ISO_8859_1);
            long payload = offset + 8;
            // A size of 1 means a 64-bit size follows and the payload starts at byte 16. A
            // negative value from getLong fails the range check below.
            if (size == 1) {
                if (offset + 16 > limit) {
                    return null;
                }
                size = ByteBuffer
                        .wrap(readBytes(channel, offset + 8, 8))
                        .getLong();
                payload = offset + 16;
            } else if (size == 0) {
                size = limit - offset;
            }
            if (size < payload - offset || size > limit - offset) {
                return null;
            }
            return new Box(offset, payload, offset + size, type);
        }

        boolean is(String boxType) {
            return type.equals(boxType);
        }

        boolean hasUuid(FileChannel channel, byte[] uuid) throws IOException {
            // The payload must hold at least the 16 identifier bytes before they are read and
            // compared.
            return end - payload >= UUID_LENGTH &&
                    Arrays.equals(readBytes(channel, payload, UUID_LENGTH), uuid);
        }
    }

    // Starts reading the TIFF in the given directory instead of IFD0, since each CMT record
    // holds a different directory.
    private static final class StartingDirectoryHandler extends ExifTiffHandler {

        /**
         * The directory class that the TIFF reader pushes first.
         */
        private final Class<? extends Directory> firstDirectory;

        StartingDirectoryHandler(com.drew.metadata.Metadata metadata,
                                 Class<? extends Directory> firstDirectory) {
            super(metadata, null, 0);
            this.firstDirectory = firstDirectory;
        }

        @Override
        public TiffStandard processTiffMarker(int marker) {
            // The reader calls this once it has read the TIFF header. Pushing the given class
            // makes the first IFD fill that directory.
            pushDirectory(firstDirectory);
            return TiffStandard.TIFF;
        }
    }
}
