/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.api;

/** An error answered by the payment service. */
public class ApiError {
    private final String type;
    private final String code;
    private final String declineCode;
    private final String message;

    public ApiError(String type, String code, String declineCode, String message) {
        this.type = type;
        this.code = code;
        this.declineCode = declineCode;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getDeclineCode() {
        return declineCode;
    }

    public String getMessage() {
        return message;
    }
}
