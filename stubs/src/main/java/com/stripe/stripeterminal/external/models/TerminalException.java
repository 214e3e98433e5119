/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** A failed Terminal operation. */
public class TerminalException extends Exception {
    public enum TerminalErrorCode {
        CANCELED,
        CANCEL_FAILED,
        CONNECTION_TOKEN_PROVIDER_ERROR,
        NOT_CONNECTED_TO_READER,
        ALREADY_CONNECTED_TO_READER,
        READER_BUSY,
        INVALID_REQUIRED_PARAMETER
    }

    private final TerminalErrorCode errorCode;

    public TerminalException(TerminalErrorCode errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public TerminalException(TerminalErrorCode errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
    }

    public TerminalErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
