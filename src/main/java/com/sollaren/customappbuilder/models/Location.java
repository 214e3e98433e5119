/*
 * A serializable address-and-coordinate value that can be deep-copied, compared field by field,
 * and rendered as display strings or as a log line. The two display builders join only the
 * non-empty parts with ", ", and both prefer RegionName over State. The log line passes both
 * coordinates through SanitizedLocationUtility.sanitizeLatLong. The coordinates, street, city,
 * state, postal code and country are filled in through setters.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.io.Serializable;
import java.util.Locale;

/**
 * Keeps serialVersionUID fixed so that serialized instances stay readable while the class keeps
 * the same shape.
 */
public class Location extends BaseModel implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    protected String AddressLine1;
    private double Latitude;
    private double Longitude;
    private String SubRegionName;
    private String City;
    private String RegionName;
    private String State;
    private String PostalCode;
    private String Country;

    @Override
    public Object clone() {
        // Builds the copy with the no-arg constructor rather than super.clone(). The doubles are
        // copied by value. Each string gets a fresh String only when it is non-null, so a null
        // field stays null in the copy.
        Location loc = new Location();
        loc.Latitude = this.Latitude;
        loc.Longitude = this.Longitude;
        if (this.AddressLine1 != null) {
            loc.AddressLine1 = new String(this.AddressLine1);
        }
        if (this.SubRegionName != null) {
            loc.SubRegionName = new String(this.SubRegionName);
        }
        if (this.City != null) {
            loc.City = new String(this.City);
        }
        if (this.RegionName != null) {
            loc.RegionName = new String(this.RegionName);
        }
        if (this.State != null) {
            loc.State = new String(this.State);
        }
        if (this.PostalCode != null) {
            loc.PostalCode = new String(this.PostalCode);
        }
        if (this.Country != null) {
            loc.Country = new String(this.Country);
        }

        return loc;
    }

    @Override
    public boolean equals(Object aThat) {
        Location loc = (Location) aThat;

        // Two string fields match when both are null or both are equal. The doubles use ==, so 0.0
        // equals -0.0 and NaN never equals itself. Country takes part in this comparison even
        // though neither address builder prints it.
        if (this.Latitude == loc.Latitude &&
            this.Longitude == loc.Longitude &&
            ((this.AddressLine1 != null && loc.AddressLine1 != null && this.AddressLine1.equals(loc.AddressLine1)) ||
                    (AddressLine1 == null && loc.AddressLine1 == null)) &&
            ((this.SubRegionName != null && loc.SubRegionName != null && this.SubRegionName.equals(loc.SubRegionName)) ||
                    (SubRegionName == null && loc.SubRegionName == null)) &&
            ((this.City != null && loc.City != null && this.City.equals(loc.City)) ||
                    (City == null && loc.City == null)) &&
            ((this.RegionName != null && loc.RegionName != null && this.RegionName.equals(loc.RegionName)) ||
                    (RegionName == null && loc.RegionName == null)) &&
            ((this.State != null && loc.State != null && this.State.equals(loc.State)) ||
                    (State == null && loc.State == null)) &&
            ((this.PostalCode != null && loc.PostalCode != null && this.PostalCode.equals(loc.PostalCode)) ||
                    (PostalCode == null && loc.PostalCode == null)) &&
            ((this.Country != null && loc.Country != null && this.Country.equals(loc.Country)) ||
                    (Country == null && loc.Country == null))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends each non-empty part with a ", " separator, and only when something is already in the
     * buffer, so the result has no leading or trailing comma. For example, "12 Elm St", a null
     * SubRegionName, "Springfield", State "IL" and "62701" give "12 Elm St, Springfield, IL,
     * 62701". If every part is empty, the result is "". Country is never included.
     */
    public String getAddress() {
        StringBuilder address = new StringBuilder();
        if (!TextUtils.isEmpty(AddressLine1)) {
            address.append(AddressLine1);
        }

        if (!TextUtils.isEmpty(SubRegionName)) {
            if (address.length() > 0) address.append(", ");
            address.append(SubRegionName);
        }

        if (!TextUtils.isEmpty(City)) {
            if (address.length() > 0) address.append(", ");
            address.append(City);
        }

        // State is used only when RegionName is null or empty, so at most one of the two appears.
        if (!TextUtils.isEmpty(RegionName)) {
            if (address.length() > 0) address.append(", ");
            address.append(RegionName);
        } else if (!TextUtils.isEmpty(State)) {
            if (address.length() > 0) address.append(", ");
            address.append(State);
        }

        if (!TextUtils.isEmpty(PostalCode)) {
            if (address.length() > 0) address.append(", ");
            address.append(PostalCode);
        }

        return address.toString();
    }

    /**
     * Follows the same joining rules as getAddress but leaves out AddressLine1. For example, City
     * "Springfield", RegionName "Sangamon" and an empty PostalCode give "Springfield, Sangamon".
     */
    public String getCityStatePostalCode() {
        StringBuilder address = new StringBuilder();
        if (!TextUtils.isEmpty(SubRegionName)) {
            address.append(SubRegionName);
        }

        if (!TextUtils.isEmpty(City)) {
            if (address.length() > 0) {
                address.append(", ");
            }
            address.append(City);
        }

        if (!TextUtils.isEmpty(RegionName)) {
            if (address.length() > 0) {
                address.append(", ");
            }
            address.append(RegionName);
        } else if (!TextUtils.isEmpty(State)) {
            if (address.length() > 0) {
                address.append(", ");
            }
            address.append(State);
        }

        if (!TextUtils.isEmpty(PostalCode)) {
            if (address.length() > 0) {
                address.append(", ");
            }
            address.append(PostalCode);
        }

        return address.toString();
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatting independent of the device locale. Null strings print as
        // "null". Here RegionName wins whenever it is non-null, even if it is empty, whereas the
        // display builders fall back to State when RegionName is empty.
        return String.format(Locale.US, "Lat: %s Lon: %s Addr: %s, %s, %s, %s, %s, %s",
                SanitizedLocationUtility.sanitizeLatLong(Latitude),
                SanitizedLocationUtility.sanitizeLatLong(Longitude),
                AddressLine1, SubRegionName, City,
                (RegionName != null) ? RegionName : State, PostalCode, Country);
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    /**
     * @return True if both the latitude and the longitude are non-zero, false otherwise.
     */
    public boolean isLatLonValid() {
        // Because both values must be non-zero, a point exactly on the equator or the prime
        // meridian also counts as invalid, for example (0.0, 51.5).
        return Latitude != 0.0 && Longitude != 0.0;
    }

    public void setAddressLine1(String addressLine1) {
        this.AddressLine1 = addressLine1;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public void setCountry(String country) {
        this.Country = country;
    }

    public void setLatitude(double latitude) {
        this.Latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.Longitude = longitude;
    }

    public void setPostalCode(String postalCode) {
        this.PostalCode = postalCode;
    }

    public void setState(String state) {
        this.State = state;
    }
}
