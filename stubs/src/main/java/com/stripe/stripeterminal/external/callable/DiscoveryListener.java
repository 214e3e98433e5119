/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Reader;

import java.util.List;

/** Told the readers found, while discovery runs. */
public interface DiscoveryListener {
    void onUpdateDiscoveredReaders(List<Reader> readers);
}
