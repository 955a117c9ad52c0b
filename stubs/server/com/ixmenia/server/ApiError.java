// Replacement for the app's HTTP server (a test-side stand-in): a failure that a handler throws.
package com.ixmenia.server;

/** Answered as the envelope's code and message, still with HTTP 200. */
public class ApiError extends Exception {
    public static final int INVALID_REQUEST = 30001;
    public static final int INVALID_TIMESTAMP = 30002;
    public static final int INVALID_SIGNATURE = 30003;
    public static final int INVALID_TOKEN = 30004;
    public static final int UN_AUTHENTICATED = 30006;
    public static final int EXCEPTION = 99999;

    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
