package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;

/**
 * Callbacks from the timekeeping fragments to their host activity. The host also shows the
 * timekeeping start and end forms, so it is a FormActivityListener too.
 */
public interface TimekeepingActivityListener extends FormActivityListener
{
    /**
     * The shown session has events whose submission failed.
     */
    void failedEventsDetected();

    /**
     * Returns true only when the event was submitted directly, so the caller can redraw at once.
     */
    boolean onTimekeepingEventSelected(TimekeepingStatusDefinition statusDef, TimekeepingEvent timekeepingEvent);

    /**
     * Opens the history list of timekeeping sessions.
     */
    void showList();

    /**
     * A history list row was tapped; tkId is the id of its root start event.
     */
    void onListItemSelected(long tkId);
}
