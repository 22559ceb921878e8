// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.mime;

// A media type, equal by value
public record MediaType(String type, String subtype) {

    public static MediaType image(String subtype) {
        return new MediaType("image", subtype);
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
