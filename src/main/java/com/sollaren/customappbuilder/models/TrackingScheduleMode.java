package com.sollaren.customappbuilder.models;

/**
 * The ScheduleMode of the GPS tracking schedule, read by name.
 */
public enum TrackingScheduleMode
{
    Always,
    DaysOfWeek,
    WhenClockedIn
}
