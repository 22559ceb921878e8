// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.metadata;

public final class HttpHeaders {

    public static final String CONTENT_TYPE = "Content-Type";

    private HttpHeaders() {
    }
}
