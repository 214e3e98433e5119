/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Location;
import com.stripe.stripeterminal.external.models.TerminalException;

import java.util.List;

/** Completion of Terminal.listLocations. */
public interface LocationListCallback {
    void onSuccess(List<Location> locations, boolean hasMore);

    void onFailure(TerminalException e);
}
