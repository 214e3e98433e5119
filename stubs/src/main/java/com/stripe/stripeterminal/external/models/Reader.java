/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** A card reader, as discovered or as connected. */
public class Reader {
    private final String serialNumber;
    private final Location location;
    private final Float batteryLevel;

    public Reader(String serialNumber, Location location, Float batteryLevel) {
        this.serialNumber = serialNumber;
        this.location = location;
        this.batteryLevel = batteryLevel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The location it is registered to; null if none. */
    public Location getLocation() {
        return location;
    }

    /** From 0 to 1; null when unknown. */
    public Float getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String toString() {
        return "Reader(serialNumber=" + serialNumber + ", location=" + location + ", batteryLevel=" + batteryLevel + ")";
    }
}
