/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

/** An operation running in the background. */
public interface Cancelable {
    boolean isCompleted();

    /** callback.onSuccess once canceled; onFailure if the operation had already completed. */
    void cancel(Callback callback);
}
