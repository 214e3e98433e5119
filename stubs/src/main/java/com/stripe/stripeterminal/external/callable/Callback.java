/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.TerminalException;

/** Completion of an operation that returns nothing. */
public interface Callback {
    void onSuccess();

    void onFailure(TerminalException e);
}
