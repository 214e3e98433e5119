/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** The kind of a SetupError. */
public enum SetupErrorType {
    API_CONNECTION_ERROR, API_ERROR, AUTHENTICATION_ERROR, CARD_ERROR, INVALID_REQUEST_ERROR, RATE_LIMIT_ERROR
}
