package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ActivityStateType;
import com.sollaren.customappbuilder.models.BatteryStatusType;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.CustomPeriod;
import com.sollaren.customappbuilder.models.CustomPeriodFormatter;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.SystemTimeProvider;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a LocationData from each fix. During initial movement detection it only caches the fix;
 * otherwise it sends any cached fixes still young enough, followed by the new one.
 */
public class LocationSendHandler implements ILocationSendHandler {

    private static final Logger Log = LoggerFactory.getLogger(LocationSendHandler.class);
    /**
     * 30 minutes, which is 1,800,000 ms. Cached fixes whose user time is at least this far behind
     * the current time are dropped.
     */
    public static final long MAX_CACHED_LOCATION_DATA_AGE_MS = 30 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * 60 minutes, which is 3,600,000 ms. If a fix's time differs from a valid system time by more
     * than this, the system time replaces it.
     */
    public static final long MAX_TIME_ERROR_MS = 60 * DateUtils.MINUTE_IN_MILLIS;
    public static final String AUTO_TIME = "AutoTime";
    public static final String AUTO_TIME_ZONE = "AutoTimeZone";
    public static final String BAD_TIME = "BadTime";
    public static final String NETWORK_TYPE = "NetworkType";
    public static final String NETWORK_INFO = "NetworkInfo";
    private CustomDateTimeFormatter dateTimeFormatterISO = CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter();
    private CustomPeriodFormatter periodFormatter = new CustomPeriodFormatter();
    /**
     * The sequence counter runs from 0 to 255 and then wraps back to 0.
     */
    private static final int MAX_SEQUENCE_VALUE = 255;
    private int sequenceValue = 0;
    private Context context;
    private IDataAccess dataAccess;
    private NetworkMonitor networkMonitor;
    private ArrayList<LocationData> cachedLocationDataList;
    private ArrayList<LocationData> locationDataList;
    private SystemTimeProvider systemTimeProvider;


    public LocationSendHandler(Context context, IDataAccess dataAccess, SystemTimeProvider systemTimeProvider) {
        this.context = context;
        this.dataAccess = dataAccess;
        this.systemTimeProvider = systemTimeProvider;
        networkMonitor = NetworkMonitor.getInstance();
        networkMonitor.init(context);
        cachedLocationDataList = new ArrayList<>();
        locationDataList = new ArrayList<>();
    }

    /**
     * Remove locations from cache whose times are older than the specified max age.
     * @param locationList - cache of location data
     * @param maxCachedLocationDataAgeMs - how old does cached data have to be to be removed from
     * the cache
     */
    private void filterOldLocations(ArrayList<LocationData> locationList,
                                    long maxCachedLocationDataAgeMs) {

        long currentTimeMs = dataAccess.currentTimeMillis();

        for (Iterator<LocationData> iterator = locationList.iterator(); iterator.hasNext(); ) {
            LocationData value = iterator.next();

            // The test uses >=, so a fix exactly 30 minutes old is removed. Age is measured
            // against dataAccess.currentTimeMillis(), not the fix's own clock.
            if (currentTimeMs - value.getUserTime().toMillis() >= maxCachedLocationDataAgeMs) {
                Log.debug("filterOldLocations(): Removing old location: {}", value.getUserTime());
                iterator.remove();
            }
        }
    }

    private void incSequenceValue() {
        sequenceValue++;
        if (sequenceValue > MAX_SEQUENCE_VALUE) {
            sequenceValue = 0;
        }
    }

    /**
     * Avoid adding cached locations with duplicate timestamps.
     * @param locationList - location list to check
     * @param locationData - new location
     * @return true => new location timestamp already exists in cached list
     */
    private boolean isDuplicateTime(ArrayList<LocationData> locationList,
                                    LocationData locationData) {

        for (Iterator<LocationData> iterator = locationList.iterator(); iterator.hasNext(); ) {
            LocationData value = iterator.next();

            // Duplicates are found by equal user time only. A second fix with the same time but a
            // different position is still treated as a duplicate.
            if (locationData.getUserTime().isEqual(value.getUserTime())) {
                Log.debug("isDuplicateTime(): Location time is already cached: {}", locationData.getUserTime());
                return true;
            }
        }

        return false;
    }

    /**
     * Clamps the value into the short range. For example, 40000 becomes 32767 and -5 becomes 0.
     */
    private short validateLocationAccuracy(int locationAccuracyFt) {
        short acc;

        if (locationAccuracyFt > Short.MAX_VALUE) {
            acc = Short.MAX_VALUE;
        } else if (locationAccuracyFt < 0) {
            acc = 0;
        } else {
            acc = (short) locationAccuracyFt;
        }

        return acc;
    }

    /**
     * Numbers the fixes in list order from the shared counter. With the counter at 254 and three
     * fixes, they get 254, 255 and 0.
     */
    private void updateSequenceValues(ArrayList<LocationData> locationList) {
        for (Iterator<LocationData> iterator = locationList.iterator(); iterator.hasNext(); ) {
            LocationData value = iterator.next();
            value.setSeqValue(sequenceValue);
            incSequenceValue();
        }
    }

    /**
     * Validate and possibly correct location data time.
     * @param locationData - location data whose time needs to be validated
     */
    private void validateLocationTime(LocationData locationData) {
        SystemTimeProvider.TimeResult systemTimeResult = systemTimeProvider.getSystemTime();

        if (systemTimeResult.isValid()) {
            // The absolute difference is used, so times both ahead of and behind system time are
            // corrected.
            long deltaMs = Math.abs(locationData.getUserTime().getMillis() - systemTimeResult.getTimeUtc());

            if (deltaMs > MAX_TIME_ERROR_MS) {
                String badTime = dateTimeFormatterISO.print(locationData.getUserTime());
                String goodTime = dateTimeFormatterISO.print(systemTimeResult.getTimeUtc());
                Log.error("validateLocationTime(): bad time={} good time={} error={}", badTime,
                        goodTime, periodFormatter.print(new CustomPeriod(deltaMs)));

                locationData.setUserTime(new CustomDateTime(systemTimeResult.getTimeUtc()));
                // The original time is kept in debug info because the user time has just been
                // overwritten.
                locationData.getDebugInfo().put(BAD_TIME, badTime);
            }
        } else {
            // Without a valid system time no correction is made. The auto time settings are
            // recorded instead.
            locationData.getDebugInfo().put(AUTO_TIME, String.valueOf(systemTimeResult.getAutoTimeEnabled()));
            locationData.getDebugInfo().put(AUTO_TIME_ZONE, String.valueOf(systemTimeResult.getAutoTimeZoneEnabled()));
        }
    }

    @Override
    public void send(Location location, double speedMph, boolean hasAccelerometerLessThanThreshold,
              int locationThreadAccuracyReduction, ActivityUpdate activityUpdate) {

        LocationData locationData = new LocationData();
        locationData.setUserTime(new CustomDateTime(location.getTime()));
        // The time is validated first so that the duplicate check and the age filter below work on
        // the corrected time.
        validateLocationTime(locationData);
        locationData.setLatitude(location.getLatitude());
        locationData.setLongitude(location.getLongitude());
        locationData.setSpeedMph(speedMph);
        locationData.setHeading((short) locationThreadAccuracyReduction);
        // Adding 0.5 before the int cast rounds positive values to the nearest foot. For example,
        // 10.6 ft becomes 11.
        locationData.setAltitudeFt((int) (Utilities.metersToFeet(location.getAltitude()) + 0.5));
        locationData.setLocationAccuracyFt(validateLocationAccuracy((int) (Utilities.metersToFeet(location.getAccuracy()) + 0.5)));
        locationData.setLocationProvider(location.getProvider());

        int batteryLevel = Utilities.getBatteryLevel(this.context);
        // A level above 100 means charging. A reading of 145 gives Charging with level 45, while
        // 80 gives NotCharging with level 80.
        locationData.setBatteryStatus(batteryLevel > 100 ? BatteryStatusType.Charging : BatteryStatusType.NotCharging);
        locationData.setBatteryLevel((byte) (batteryLevel > 100 ? batteryLevel - 100 : batteryLevel));
        locationData.setActivityState(
                activityUpdate.isMoving(speedMph, hasAccelerometerLessThanThreshold)
                        ? ActivityStateType.Moving
                        : ActivityStateType.Still
        );
        locationData.setActivityConfidence(activityUpdate.getConfidence());
        locationData.setRSSI((short) networkMonitor.getRssi());
        locationData.setNetworkConnected(networkMonitor.isNetworkDataAvailable());

        locationData.getDebugInfo().put(NETWORK_TYPE, networkMonitor.getNetworkTypeName());
        locationData.getDebugInfo().put(NETWORK_INFO, networkMonitor.getNetworkInfo());

        if (activityUpdate.isInitialMovementDetect()) {
            Log.debug("send(): Caching location data");
            // Queued data is recorded with 100% activity recognition confidence.
            locationData.setActivityConfidence(100);

            // A duplicate-time fix is not cached. The age filter runs after the add, so a fix that
            // is already too old is dropped at once.
            if (!isDuplicateTime(cachedLocationDataList, locationData)) {
                cachedLocationDataList.add(locationData);
                filterOldLocations(cachedLocationDataList, MAX_CACHED_LOCATION_DATA_AGE_MS);
            }
        } else {
            locationDataList.clear();

            if (!cachedLocationDataList.isEmpty()) {
                Log.debug("send(): Cached location data present");
                // Cached fixes may have aged past the limit while waiting, so they are filtered
                // again before sending.
                filterOldLocations(cachedLocationDataList, MAX_CACHED_LOCATION_DATA_AGE_MS);

                if (!cachedLocationDataList.isEmpty()) {
                    Log.debug("send(): Sending {} cached locations", cachedLocationDataList.size());
                    // Cached fixes are numbered before the new one, so sequence values follow the
                    // order in which the fixes are submitted.
                    updateSequenceValues(cachedLocationDataList);
                    locationDataList.addAll(cachedLocationDataList);
                    cachedLocationDataList.clear();
                }
            }

            // The counter advances even when tracking is off. The cache has already been cleared,
            // so when tracking is off both cached and new fixes are discarded.
            locationData.setSeqValue(sequenceValue);
            incSequenceValue();
            locationDataList.add(locationData);

            // Data is submitted only when shouldBeTracking() returns 0.
            if (dataAccess.shouldBeTracking() == IDataAccess.SHOULD_BE_TRACKING_YES) {
                dataAccess.submitLocationData(locationDataList);
            } else {
                Log.debug("send(): Tracking not enabled, won't send location(s)");
            }

            // The list is reused across calls, so it is emptied here.
            locationDataList.clear();
        }
    }


}
