/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** How the readers behave: the simulated ones and this machine's own (Terminal.kt). */
public class SimulatorConfiguration {
    private final SimulateReaderUpdate update;

    public SimulatorConfiguration(SimulateReaderUpdate update) {
        this.update = update;
    }

    public SimulateReaderUpdate getUpdate() {
        return update;
    }
}
