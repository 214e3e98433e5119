/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** How a charge was paid. */
public class PaymentMethodDetails {
    private final String type;
    private final CardDetails cardPresentDetails;

    public PaymentMethodDetails(String type, CardDetails cardPresentDetails) {
        this.type = type;
        this.cardPresentDetails = cardPresentDetails;
    }

    /** For example "card_present". */
    public String getType() {
        return type;
    }

    public CardDetails getCardPresentDetails() {
        return cardPresentDetails;
    }
}
