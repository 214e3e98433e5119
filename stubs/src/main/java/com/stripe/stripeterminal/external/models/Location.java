/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** A place readers are registered to. */
public class Location {
    private final String id;
    private final String displayName;
    private final Address address;

    public Location(String id, String displayName, Address address) {
        this.id = id;
        this.displayName = displayName;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null when the location has none. */
    public Address getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "Location(id=" + id + ", displayName=" + displayName + ")";
    }
}
