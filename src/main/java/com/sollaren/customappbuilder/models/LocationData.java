package com.sollaren.customappbuilder.models;

import androidx.annotation.NonNull;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.util.Hashtable;
import java.util.Map;

/**
 * One location sample together with the device state (battery, activity, network) at the time it
 * was taken.
 */
public class LocationData extends BaseModel {
    /**
     * Stores the UserTime as a CustomDateTime object.
     */
    private CustomDateTime UserTime;

    /**
     * Latitude value.
     */
    private double Latitude;

    /**
     * Longitude value.
     */
    private double Longitude;

    /**
     * Speed value in miles per hour.
     */
    private double SpeedMph;

    /**
     * Heading value.
     */
    private short Heading;

    /**
     * Altitude value in feet.
     */
    private int AltitudeFt;

    /**
     * Location accuracy value in feet.
     */
    private short LocationAccuracyFt;

    /**
     * Location Provider value represented as a String.
     */
    private String LocationProvider;

    /**
     * Stores the battery level.
     */
    private byte BatteryLevel;

    /**
     * Stores the battery status.
     */
    private BatteryStatusType BatteryStatus;

    /**
     * Stores the activity state.
     */
    private ActivityStateType ActivityState;

    /**
     * Stores the activity confidence.
     */
    private byte ActivityConfidence;

    /**
     * Stores the RSSI value.
     */
    private short RSSI;

    /**
     * Stores whether the network is connected.
     */
    private boolean IsNetworkConnected;

    /**
     * Seq Value
     */
    private int SeqValue;

    /**
     * Additional debug information.
     */
    private Map<String, String> DebugInfo;

    public static String LOCATION_MASK_TEXT = "**.**********";

    public LocationData() {
        // DebugInfo is a Hashtable, so putting a null key or null value throws
        // NullPointerException.
        this.DebugInfo = new Hashtable<>();
    }

    @Override
    public boolean equals(Object aThat) {
        boolean result;
        LocationData that = (LocationData) aThat;

        // Compares every field except DebugInfo. Coordinates and speed use exact double ==, and
        // the enums are compared by identity.
        if (((this.UserTime != null && that.UserTime != null && this.UserTime.equals(that.UserTime)) ||
                (this.UserTime == null && that.UserTime == null)) &&
            (this.Latitude == that.Latitude &&
                this.Longitude == that.Longitude &&
                this.SpeedMph == that.SpeedMph &&
                this.Heading == that.Heading &&
                this.AltitudeFt == that.AltitudeFt &&
                this.LocationAccuracyFt == that.LocationAccuracyFt) &&
            ((this.LocationProvider != null && that.LocationProvider != null && this.LocationProvider.equals(that.LocationProvider)) ||
                (this.LocationProvider == null && that.LocationProvider == null)) &&
            (this.BatteryLevel == that.BatteryLevel &&
                this.BatteryStatus == that.BatteryStatus &&
                this.ActivityState == that.ActivityState &&
                this.ActivityConfidence == that.ActivityConfidence &&
                this.RSSI == that.RSSI &&
                this.IsNetworkConnected == that.IsNetworkConnected) &&
                this.SeqValue == that.SeqValue) {
            result = true;
         }
        else {
            result = false;
        }

        return result;
    }

    /**
     * If this is a CAB internal build, will return the output of {@link #toString()}.
     *
     * For non-CAB internal builds, the "NetworkInfo" and "NetworkType" entries are removed from
     * the debug information before it is converted to a string.
     *
     * @return The LocationData information as a string, without the network-related debug info
     * for non-CAB internal builds.
     */
    public String toDebugSafeString() {
        String locationDebugInformation;

        // Internal builds keep the network entries in the output.
        if (BuildConfigUtils.isCabInternal()) {
            locationDebugInformation = toString();
        }
        else {
            // Remove network info from the debug string for non-internal builds.
            DebugInfo.remove("NetworkInfo");
            DebugInfo.remove("NetworkType");
            // The removals change DebugInfo itself. Once the entries are gone, later toString
            // calls and callers of getDebugInfo no longer see them.
            locationDebugInformation = toString();
        }

        return locationDebugInformation;
    }

    /**
     * Lists the details of the LocationData object in a String format.
     */
    @NonNull
    @Override
    public String toString() {
        // Only the coordinates are sanitized. Every other field, including the whole DebugInfo
        // map, is printed as it is.
        return "LocationData{" +
                "UserTime=" + UserTime +
                ", Latitude=" + SanitizedLocationUtility.sanitizeLatLong(Latitude) +
                ", Longitude=" + SanitizedLocationUtility.sanitizeLatLong(Longitude) +
                ", SpeedMph=" + SpeedMph +
                ", Heading=" + Heading +
                ", AltitudeFt=" + AltitudeFt +
                ", LocationAccuracyFt=" + LocationAccuracyFt +
                ", LocationProvider='" + LocationProvider + '\'' +
                ", BatteryLevel=" + BatteryLevel +
                ", BatteryStatus=" + BatteryStatus +
                ", ActivityState=" + ActivityState +
                ", ActivityConfidence=" + ActivityConfidence +
                ", RSSI=" + RSSI +
                ", IsNetworkConnected=" + IsNetworkConnected +
                ", SeqValue=" + SeqValue +
                ", DebugInfo=" + DebugInfo +
                '}';
    }

    public byte getActivityConfidence() {
        return ActivityConfidence;
    }

    public ActivityStateType getActivityState() {
        return ActivityState;
    }

    public int getAltitudeFt() {
        return AltitudeFt;
    }

    public byte getBatteryLevel() {
        return BatteryLevel;
    }

    public BatteryStatusType getBatteryStatus() {
        return BatteryStatus;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller show up in toString
     * and toDebugSafeString.
     */
    public Map<String, String> getDebugInfo() {
        return DebugInfo;
    }

    public short getHeading() {
        return Heading;
    }

    public double getLatitude() {
        return Latitude;
    }

    public short getLocationAccuracyFt() {
        return LocationAccuracyFt;
    }

    public String getLocationProvider() {
        return LocationProvider;
    }

    public double getLongitude() {
        return Longitude;
    }

    public int getSeqValue() {
        return SeqValue;
    }

    public double getSpeedMph() {
        return SpeedMph;
    }

    public CustomDateTime getUserTime() {
        return UserTime;
    }

    public void setActivityConfidence(int activityConfidence) {
        // Values outside -128..127 wrap around. For example, 200 is stored as -56.
        ActivityConfidence = (byte) activityConfidence;
    }

    public void setActivityState(ActivityStateType activityState) {
        ActivityState = activityState;
    }

    public void setAltitudeFt(int altitudeFt) {
        AltitudeFt = altitudeFt;
    }

    public void setBatteryLevel(byte batteryLevel) {
        BatteryLevel = batteryLevel;
    }

    public void setBatteryStatus(BatteryStatusType batteryStatus) {
        BatteryStatus = batteryStatus;
    }

    public void setHeading(short heading) {
        Heading = heading;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public void setLocationAccuracyFt(short locationAccuracyFt) {
        LocationAccuracyFt = locationAccuracyFt;
    }

    public void setLocationProvider(String locationProvider) {
        LocationProvider = locationProvider;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public void setNetworkConnected(boolean networkConnected) {
        IsNetworkConnected = networkConnected;
    }

    public void setRSSI(short RSSI) {
        this.RSSI = RSSI;
    }

    public void setSeqValue(int seqValue) {
        SeqValue = seqValue;
    }

    public void setSpeedMph(double speedMph) {
        SpeedMph = speedMph;
    }

    public void setUserTime(CustomDateTime userTime) {
        UserTime = userTime;
    }
}
