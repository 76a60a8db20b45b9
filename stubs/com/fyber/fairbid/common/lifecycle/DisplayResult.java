// Stand-in for the mediation SDK's outcome of showing an ad: SUCCESS, or an error.
package com.fyber.fairbid.common.lifecycle;

public class DisplayResult {
    public static final DisplayResult SUCCESS = new DisplayResult(null);

    public final Error error;

    public DisplayResult(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return error == null ? "SUCCESS" : error.type + ": " + error.message;
    }

    public enum ErrorType {
        INTERNAL_ERROR,
        NOT_READY,
        AD_EXPIRED,
        APP_NOT_FOREGROUND
    }

    public static class Error {
        public final ErrorType type;
        public final String message;
        public final Throwable cause;

        public Error(ErrorType type, String message, Throwable cause) {
            this.type = type;
            this.message = message;
            this.cause = cause;
        }
    }
}
