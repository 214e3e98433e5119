package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.TimekeepingEvent;

/**
 * Callbacks to the crew timekeeping screen. It shows the crew start and end forms, so it is a
 * FormActivityListener too.
 */
public interface CrewTimekeepingActivityListener extends FormActivityListener
{
    /**
     * The cancel button of a crew timekeeping form was pressed for this event.
     */
    void onCancelPressed(TimekeepingEvent timekeepingEvent);
}
