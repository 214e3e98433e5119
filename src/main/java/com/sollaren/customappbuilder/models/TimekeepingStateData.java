/*
 * Pairs a TimekeepingModule with its TimekeepingState in one object and exposes both through plain
 * getters and setters, with no logic between them.
 */
package com.sollaren.customappbuilder.models;

public class TimekeepingStateData extends BaseModel {
    private TimekeepingModule TimeKeepingModule;
    private TimekeepingState TimekeepingState;

    public TimekeepingModule getTimeKeepingModule() {
        return TimeKeepingModule;
    }

    public TimekeepingState getTimekeepingState() {
        return TimekeepingState;
    }

    public void setTimeKeepingModule(TimekeepingModule timeKeepingModule) {
        TimeKeepingModule = timeKeepingModule;
    }

    public void setTimekeepingState(TimekeepingState timekeepingState) {
        TimekeepingState = timekeepingState;
    }
}
