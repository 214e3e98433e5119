/*
 * Carries one status of a timekeeping state: its ids, its start and end times, and the form field
 * values for each side. TimekeepingEvent.fromTimekeepingState reads either the start pair or the
 * end pair, depending on isStart.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class TimekeepingStateStatus extends BaseModel {

    private long SubmittedStatusId;
    private int StatusId;
    private CustomDateTime Start;
    private CustomDateTime End;
    private List<FormFieldData> StartFieldValues;
    private List<FormFieldData> EndFieldValues;

    public CustomDateTime getEnd() {
        return End;
    }

    public List<FormFieldData> getEndFieldValues() {
        return EndFieldValues;
    }

    public CustomDateTime getStart() {
        return Start;
    }

    public List<FormFieldData> getStartFieldValues() {
        return StartFieldValues;
    }

    public int getStatusId() {
        return StatusId;
    }

    public long getSubmittedStatusId() {
        return SubmittedStatusId;
    }

}
