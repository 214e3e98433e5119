/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

import java.util.List;

/** The charges of a payment intent. */
public class ChargesList {
    private final List<Charge> data;

    public ChargesList(List<Charge> data) {
        this.data = data;
    }

    public List<Charge> getData() {
        return data;
    }
}
