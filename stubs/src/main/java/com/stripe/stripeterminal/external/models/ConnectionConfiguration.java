/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** How to connect to a reader. */
public abstract class ConnectionConfiguration {
    private final String locationId;

    ConnectionConfiguration(String locationId) {
        this.locationId = locationId;
    }

    /** The location the reader is registered to while connected. */
    public String getLocationId() {
        return locationId;
    }

    public static class BluetoothConnectionConfiguration extends ConnectionConfiguration {
        public BluetoothConnectionConfiguration(String locationId) {
            super(locationId);
        }
    }
}
