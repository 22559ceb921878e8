// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

// A stream with a file behind it, so that a parser can read it at any offset
public class TikaInputStream extends FilterInputStream {

    private final Path path;
    private final boolean temporary;

    private TikaInputStream(Path path, boolean temporary) throws IOException {
        super(Files.newInputStream(path));
        this.path = path;
        this.temporary = temporary;
    }

    public static TikaInputStream get(Path path) throws IOException {
        return new TikaInputStream(path, false);
    }

    // The bytes go to a temporary file first, removed on close
    public static TikaInputStream get(byte[] bytes) throws IOException {
        Path file = Files.createTempFile("tika-", ".bin");
        Files.write(file, bytes);
        return new TikaInputStream(file, true);
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (temporary) {
            Files.deleteIfExists(path);
        }
    }
}
