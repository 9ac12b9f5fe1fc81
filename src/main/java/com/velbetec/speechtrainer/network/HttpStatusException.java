package com.velbetec.speechtrainer.network;

/**
 * A server answered a request with an error status.
 */
public class HttpStatusException extends Exception {

    private final int statusCode;

    public HttpStatusException(int statusCode, String url) {
        super("HTTP " + statusCode + " for " + url);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
