/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Reader;

/** Supplied at Terminal.initTerminal. */
public interface TerminalListener {
    void onUnexpectedReaderDisconnect(Reader reader);
}
