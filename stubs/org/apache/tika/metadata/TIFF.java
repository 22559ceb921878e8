// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.metadata;

public final class TIFF {

    public static final String IMAGE_WIDTH = "tiff:ImageWidth";
    public static final String IMAGE_LENGTH = "tiff:ImageLength";

    private TIFF() {
    }
}
