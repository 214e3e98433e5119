/*
 * Holds a latitude and longitude pair. It can be built from either the app's Location type or
 * android.location.Location, and its toString hides the raw coordinates.
 */
package com.sollaren.customappbuilder.models;

import androidx.annotation.NonNull;

import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.io.Serializable;

public class Position extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private double Latitude, Longitude;

    /**
     * The parameter type Location is not imported, so it resolves to a Location class in this
     * package, not the Android one below.
     */
    public static Position fromLocation(Location location) {
        Position position = new Position();
        position.Latitude = location.getLatitude();
        position.Longitude = location.getLongitude();

        return position;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) {
            return false;
        }
        Position other = (Position) obj;
        // Plain == comparison, so -0.0 equals 0.0 and a NaN coordinate makes a position unequal
        // even to itself.
        return Latitude == other.Latitude && Longitude == other.Longitude;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so positions that are equal get the same hash.
        long lat = Double.doubleToLongBits(Latitude + 0.0);
        long lng = Double.doubleToLongBits(Longitude + 0.0);
        // Folds each coordinate's 64-bit pattern into 32 bits, then combines them as 31 × latitude
        // hash + longitude hash.
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
    }

    @NonNull
    @Override
    public String toString() {
        // Coordinates go through SanitizedLocationUtility.sanitizeLatLong instead of being printed
        // as raw doubles.
        return "Position{" +
                "Latitude=" + SanitizedLocationUtility.sanitizeLatLong(Latitude) +
                ", Longitude=" + SanitizedLocationUtility.sanitizeLatLong(Longitude) +
                '}';
    }

    /**
     * Overload for the Android platform Location. It copies only latitude and longitude.
     */
    public static Position fromLocation(android.location.Location location) {
        Position position = new Position();
        position.Latitude = location.getLatitude();
        position.Longitude = location.getLongitude();

        return position;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }
}
