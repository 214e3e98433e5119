/*
 * Builds device event records for the server. Each record has an event type code, a user time, and
 * optionally a position and string parameters. Gson writes them under the keys given in the
 * annotations. Static factories create each kind of event and set only the fields that kind uses,
 * leaving the rest null. The type codes run from 1 to 7 and are public static fields that are not
 * final.
 */
package com.sollaren.customappbuilder.models;

import android.app.ApplicationExitInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class EventData extends BaseModel
{
    @SerializedName("Location")
    private Position location;

    @SerializedName("Parameters")
    private Map<String, String> parameters;

    @SerializedName("EventType")
    private int eventType;

    @SerializedName("Usertime")
    private CustomDateTime userTime;

    public static int EVENT_TYPE_LOCATION_DISABLED = 1;

    public static int EVENT_TYPE_LOCATION_NOT_AVAILABLE = 2;

    public static int EVENT_TYPE_APP_STARTUP = 3;

    public static int EVENT_TYPE_APP_TERMINATION_MANUAL = 4;

    public static int EVENT_TYPE_APP_TERMINATION_AUTO = 5;

    public static int EVENT_TYPE_DOZE_START = 6;

    public static int EVENT_TYPE_DOZE_END = 7;

    public static String PARAMETER_GPS_ENABLED = "GPSEnabled";

    public static String PARAMETER_NETWORK_ENABLED = "NetworkEnabled";


    public int getEventType()
    {
        return eventType;
    }

    public Position getLocation()
    {
        return location;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public CustomDateTime getUserTime()
    {
        return userTime;
    }

    /**
     * Uses the current time. A given location is reduced to latitude and longitude in a new
     * Position, and a null location leaves the field null.
     */
    public static EventData createAppStartupEvent(android.location.Location location) {
        EventData eventData = new EventData();
        eventData.userTime = CustomDateTime.now();
        eventData.eventType = EVENT_TYPE_APP_STARTUP;
        if (location != null) {
            eventData.location = new Position();
            eventData.location.setLatitude(location.getLatitude());
            eventData.location.setLongitude(location.getLongitude());
        }
        return eventData;
    }

    /**
     * The caller supplies the time; start picks code 6, otherwise code 7.
     */
    public static EventData createDozeEvent(boolean start, CustomDateTime time, android.location.Location location) {
        EventData eventData = new EventData();
        eventData.userTime = time;
        if (start)
            eventData.eventType = EVENT_TYPE_DOZE_START;
        else
            eventData.eventType = EVENT_TYPE_DOZE_END;

        if (location != null) {
            eventData.location = new Position();
            eventData.location.setLatitude(location.getLatitude());
            eventData.location.setLongitude(location.getLongitude());
        }
        return eventData;
    }

    /**
     * Needs API level 30 for ApplicationExitInfo. Only REASON_USER_REQUESTED counts as a manual
     * exit with code 4; every other exit reason becomes code 5. The time comes from the given
     * timestamp rather than the clock.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static EventData createAppTerminatedEvent(int appExitReason, long timestamp, android.location.Location location) {
        EventData eventData = new EventData();
        eventData.userTime = CustomDateTime.fromMillis(timestamp);
        if (appExitReason == ApplicationExitInfo.REASON_USER_REQUESTED)
            eventData.eventType = EVENT_TYPE_APP_TERMINATION_MANUAL;
        else
            eventData.eventType = EVENT_TYPE_APP_TERMINATION_AUTO;
        if (location != null) {
            eventData.location = new Position();
            eventData.location.setLatitude(location.getLatitude());
            eventData.location.setLongitude(location.getLongitude());
        }
        return eventData;
    }

    /**
     * Carries only the current time and type code, with no location or parameters.
     */
    public static EventData createLocationDisabledEvent() {
        EventData eventData = new EventData();
        eventData.userTime = CustomDateTime.now();
        eventData.eventType = EVENT_TYPE_LOCATION_DISABLED;
        return eventData;
    }

    /**
     * Flags are stored as "1" or "0" under GPSEnabled and NetworkEnabled. For example, GPS on and
     * network off give GPSEnabled=1 and NetworkEnabled=0. The map is sized for these two entries.
     */
    public static EventData createLocationNotAvailableEvent(boolean gpsProviderEnabled, boolean networkProviderEnabled) {
        EventData eventData = new EventData();
        eventData.userTime = CustomDateTime.now();
        eventData.eventType = EVENT_TYPE_LOCATION_NOT_AVAILABLE;
        eventData.parameters = new HashMap<>(2);
        eventData.parameters.put(PARAMETER_GPS_ENABLED, gpsProviderEnabled ? "1" : "0");
        eventData.parameters.put(PARAMETER_NETWORK_ENABLED, networkProviderEnabled ? "1" : "0");
        return eventData;
    }

    @NonNull
    @Override
    public String toString() {
        return "EventData{" +
                "userTime=" + userTime +
                ", eventType=" + eventType +
                ", parameters=" + parameters +
                ", location=" + location +
                '}';
    }
}
