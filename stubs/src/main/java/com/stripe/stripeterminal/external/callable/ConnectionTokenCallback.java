/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.ConnectionTokenException;

/** Answer of a ConnectionTokenProvider. */
public interface ConnectionTokenCallback {
    void onSuccess(String token);

    void onFailure(ConnectionTokenException e);
}
