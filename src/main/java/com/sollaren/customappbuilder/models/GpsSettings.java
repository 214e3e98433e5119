/*
 * Holds whether GPS is enabled and the tracking schedule; the constructor ensures a schedule
 * exists from the start.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

public class GpsSettings extends BaseModel
{
    @SerializedName("IsEnabled")
    private boolean isEnabled;
	@SerializedName("TrackingSchedule")
	private TrackingSchedule trackingSchedule;
	
	public GpsSettings()
	{
        trackingSchedule = new TrackingSchedule();
	}
	
    /**
     * Replaces the schedule with a new one rather than changing the current one. An interval of
     * zero or less uses TrackingSchedule.DEFAULT_TRACKING_INTERVAL.
     */
    public void setTrackingInterval(int value)
    {
    	trackingSchedule = new TrackingSchedule();
    	trackingSchedule.setInterval(value <= 0 ? TrackingSchedule.DEFAULT_TRACKING_INTERVAL : value);
    }

    public TrackingSchedule getTrackingSchedule()
    {
        return trackingSchedule;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
