package com.sydadex.fastfield.gatekeeper;

/**
 * A failed backend call, with the status code the caller maps to an error (401, 403, 429...). The
 * code is 0 when none is known.
 */
public class GatekeeperException extends Exception {

    private final int statusCode;

    public GatekeeperException(String message) {
        this(message, 0);
    }

    public GatekeeperException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Keeps the message of e, and its status code when e is itself a GatekeeperException.
     */
    public GatekeeperException(Exception e) {
        super(e.getMessage(), e);
        this.statusCode = (e instanceof GatekeeperException) ? ((GatekeeperException) e).getStatusCode() : 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
