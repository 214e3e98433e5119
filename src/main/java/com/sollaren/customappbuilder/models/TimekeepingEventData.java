package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * Data sent for one event, built from a TimekeepingEvent.
 */
public class TimekeepingEventData extends BaseModel {

    private long CompanyModuleId;
    private String ModuleVersion;
    // All events need the session id
    private long RootSubmittedStatusId;
    private long SubmittedStatusId;
    private int StatusId;
    // The timestamp of this event
    private CustomDateTime Time;
    private Position Position;
    private List<FormFieldData> FieldValues;
    private CustomDateTime SubmittedStartUTCDateTime;

    /**
     * event: the event we're receiving data for
     * lastStart: the last start status, used for the start time when the event is not a start
     */
    public static TimekeepingEventData fromTimekeepingEvent(TimekeepingEvent event, TimekeepingEvent lastStart) {
        TimekeepingEventData data = new TimekeepingEventData();
        data.CompanyModuleId = event.getCompanyModuleId();
        data.ModuleVersion = event.getModuleVersion();
        data.RootSubmittedStatusId = event.getSessionId();
        data.StatusId = event.getStatusId();
        data.SubmittedStatusId = event.getSubmittedStatusId();
        data.Time = event.getTimestamp();

        // A non-start event carries its start time in UTC, so lastStart must be non-null whenever
        // event is not a start.
        if (!event.isStart()) {
            data.SubmittedStartUTCDateTime = lastStart.getTimestamp().toUtc();
        }

        data.Position = event.getLocation();
        // FieldValues stays null when the event has no form data.
        if (event.getFormData() != null) {
            data.FieldValues = event.getFormData().getFieldValues();
        }

        return data;
    }

    public CustomDateTime getSubmittedStartUTCDateTime() {
        return SubmittedStartUTCDateTime;
    }
}
