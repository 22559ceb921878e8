// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.exception;

public class TikaException extends Exception {

    private static final long serialVersionUID = 1L;

    public TikaException(String message, Throwable cause) {
        super(message, cause);
    }
}
