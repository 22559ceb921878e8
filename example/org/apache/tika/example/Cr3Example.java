/*
 * Finds a parser for image/x-canon-cr3 among the Parser services on the class path and parses the
 * file named by the first argument. The context it passes carries an extractor that writes each
 * embedded document into the folder named by the second argument and prints that document's
 * content type, embedded type and size. After the parse, every metadata name and value set on the
 * top document is printed.
 */
package org.apache.tika.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TIFF;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Does a host's part: finds the CR3 parser as a service, parses one file, writes each embedded
 * JPEG into a folder and prints what was found.
 */
public final class Cr3Example {

    private static final MediaType CR3 = MediaType.image("x-canon-cr3");

    private Cr3Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Cr3Example <file.cr3> <output folder>");
            // Exit status 2 marks a usage error; without exiting here, the later reads of args
            // would throw ArrayIndexOutOfBoundsException.
            System.exit(2);
        }
        ParseContext context = new ParseContext();
        // Providers are created in ServiceLoader order and the first that lists the CR3 type wins.
        // If none does, the run stops with IllegalStateException before the output folder is made.
        Parser parser = ServiceLoader.load(Parser.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> p.getSupportedTypes(context).contains(CR3))
                .findFirst().orElseThrow(() -> new IllegalStateException("no parser for " + CR3));
        Path out = Files.createDirectories(Path.of(args[1]));
        // This must be set before parse is called, since the extractor reaches the parser only
        // through this context.
        context.set(EmbeddedDocumentExtractor.class, new EmbeddedDocumentExtractor() {
            @Override
            public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
                // Accepting unconditionally means every embedded document the parser offers is
                // handed to parseEmbedded.
                return true;
            }

            @Override
            public void parseEmbedded(TikaInputStream stream, ContentHandler handler,
                                      Metadata metadata, ParseContext context, boolean outputHtml)
                    throws IOException {
                // The file name is the resource name the parser gave the document, such as
                // thumbnail-0.jpeg or image-0.jpeg. Files.write replaces a file of that name left
                // from an earlier run.
                Path file = out.resolve(metadata.get(TikaCoreProperties.RESOURCE_NAME_KEY));
                Files.write(file, stream.readAllBytes());
                System.out.printf("wrote %s: %s, %s, %sx%s%n", file,
                        metadata.get(HttpHeaders.CONTENT_TYPE),
                        metadata.get(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE),
                        metadata.get(TIFF.IMAGE_WIDTH), metadata.get(TIFF.IMAGE_LENGTH));
            }
        });
        Metadata metadata = new Metadata();
        // Try-with-resources closes the stream once parse returns, and also when it throws.
        try (TikaInputStream stream = TikaInputStream.get(Path.of(args[0]))) {
            parser.parse(stream, new DefaultHandler(), metadata, context);
        }
        for (String name : metadata.names()) {
            System.out.println(name + " = " + metadata.get(name));
        }
    }
}
