/*
 * Holds the events of one timekeeping session, together with its current status id and whether
 * that status is at its start, and answers questions from them. getNextStatusCandidate,
 * getStatusSortingIndex and isActive work only on the current status fields. The lookups such as
 * getLastEvent, getRootEvent and hasEvent walk TimekeepingEvents in list order. The list must be
 * set through setTimekeepingEvents before any method that reads it.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;

import java.io.Serializable;
import java.util.ArrayList;

public class TimekeepingSession extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long CompanyModuleId;
    private String ModuleVersion;
    private ArrayList<TimekeepingEvent> TimekeepingEvents;
    private long SessionId;
    private CustomDateTime SessionStart;
    private CustomDateTime CurrentStatusTime;
    private int CurrentStatusId;
    private boolean CurrentStatusIsStart;

    /**
     * Searches backward for the latest event with statusId that comes before the event whose Id is
     * eventId; if no event has that id, the whole list is searched from its end. Example: with ids
     * 10, 11, 12, 13 and eventId 12, startIndex is 1, so indexes 1 then 0 are checked; eventId 10
     * gives startIndex -1 and so null. Returns null for an empty list or when nothing matches.
     */
    public TimekeepingEvent getLastEvent(int statusId, long eventId) {
        int eventCount = TimekeepingEvents.size();
        if (eventCount > 0) {
            // If the id is found this sets the index start going down to the event before
            // Otherwise this is just the last index and navigating to the end from there
            int startIndex = eventCount - 1;
            // find the start index by id
            for (int i = 0; i < eventCount; i++) {
                // If ids repeat, the first event with the id sets the start point.
                if (TimekeepingEvents.get(i).getId() == eventId) {
                    startIndex = i - 1;
                    break;
                }
            }

            // starting at startIndex find the index that matches the given statusId
            for (int i = startIndex; i >= 0; i--) {
                TimekeepingEvent event = TimekeepingEvents.get(i);
                if (event.getStatusId() == statusId) {
                    return event;
                }
            }

            return null;
        }

        return null;
    }

    // Whether the given status and start/end is a valid next step from the current status
    public boolean getNextStatusCandidate(int statusId, boolean isStart) {
        // A started break may only be ended. An ended break, or a started status of any other id,
        // allows starting either break or ending the root, and otherwise only starting the root is
        // allowed. The last branch covers the root id and every other id, including -1.
        if (CurrentStatusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID) {
            if (CurrentStatusIsStart) {
                return (statusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID && !isStart);
            } else {
                return (statusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID && isStart) || (statusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID && isStart) || (statusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID && !isStart);
            }
        } else if (CurrentStatusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID) {
            if (CurrentStatusIsStart) {
                return (statusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID && !isStart);
            } else {
                return (statusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID && isStart) || (statusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID && isStart) || (statusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID && !isStart);
            }
        } else {
            if (CurrentStatusIsStart) {
                return (statusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID && isStart) || (statusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID && isStart) || (statusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID && !isStart);
            } else {
                return (statusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID && isStart);
            }
        }
    }

    /**
     * Returns, in milliseconds, the last root end timestamp minus the latest root start before it,
     * or 0 when there is no root end; a root end event must come after a root start. Example: a
     * start at 1000 and an end at 3601000 give 3600000.
     */
    public long getRootDuration() {
        long difference = 0;
        CustomDateTime startTime = null;
        CustomDateTime unPaidBreakStartTime = null;

        for (TimekeepingEvent event : TimekeepingEvents) {
            if (event.isRoot()) {
                if (event.isStart()) {
                    startTime = event.getTimestamp();
                } else {
                    difference = event.getTimestamp().getMillis() - startTime.getMillis();
                }
            } else if (!event.isPaid()) {
                if (event.isStart()) {
                    unPaidBreakStartTime = event.getTimestamp();
                } else {
                    event.getTimestamp().getMillis();
                    unPaidBreakStartTime.getMillis();
                    unPaidBreakStartTime = null;
                }
            }
        }

        return difference;
    }

    /**
     * Returns the first root event whose start flag equals rootStart, or null if there is none.
     */
    public TimekeepingEvent getRootEvent(boolean rootStart) {
        for (TimekeepingEvent event : TimekeepingEvents) {
            if (event.isRoot() && event.isStart() == rootStart) {
                return event;
            }
        }

        return null;
    }

    /**
     * Returns 1 while a paid break is started, 2 while an unpaid break is started, and 3 when the
     * current status is neither break and is not a start, such as an ended root. It returns 0 for
     * a started root or an ended break.
     */
    public int getStatusSortingIndex() {
        if (CurrentStatusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID) {
            if (CurrentStatusIsStart) {
                return 1;
            }
        } else if (CurrentStatusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID) {
            if (CurrentStatusIsStart) {
                return 2;
            }
        } else if (!CurrentStatusIsStart) {
            return 3;
        }

        return 0;
    }

    /**
     * Matches on SubmittedStatusId and the start flag, not on the event's Id.
     */
    public boolean hasEvent(long id, boolean isStart) {
        for (TimekeepingEvent event : TimekeepingEvents) {
            if (event.getSubmittedStatusId() == id && event.isStart() == isStart) {
                return true;
            }
        }

        return false;
    }

    public boolean hasFailedEvents() {
        for (TimekeepingEvent event : TimekeepingEvents) {
            // Compares against the literal Failed; events built by
            // TimekeepingEvent.fromTimekeepingState start as Completed.
            if (event.getStatus() != null && event.getStatus().equals("Failed")) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLegacyEvents() {
        for (TimekeepingEvent event : TimekeepingEvents) {
            if (event.isLegacyEvent()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A CurrentStatusId of -1 gives false. The root counts as active only while started, and any
     * other status id counts as active whether started or ended, because && binds before ||.
     */
    public boolean isActive() {
        if (CurrentStatusId != -1) {
            return CurrentStatusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID && CurrentStatusIsStart || CurrentStatusId != IDataAccess.TIMEKEEPING_ROOT_STATUS_ID;
        }

        return false;
    }

    public boolean isEmpty() {
        return TimekeepingEvents.isEmpty();
    }

    public boolean isUnpaidBreakActive() {
        return CurrentStatusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID && CurrentStatusIsStart;
    }

    public long getCompanyModuleId() {
        return CompanyModuleId;
    }

    public int getCurrentStatusId() {
        return CurrentStatusId;
    }

    public boolean getCurrentStatusIsStart() {
        return CurrentStatusIsStart;
    }

    public CustomDateTime getCurrentStatusTime() {
        return CurrentStatusTime;
    }

    public String getModuleVersion() {
        return ModuleVersion;
    }

    public long getSessionId() {
        return SessionId;
    }

    public CustomDateTime getSessionStart() {
        return SessionStart;
    }

    public ArrayList<TimekeepingEvent> getTimekeepingEvents() {
        return TimekeepingEvents;
    }

    public void setCompanyModuleId(long companyModuleId) {
        CompanyModuleId = companyModuleId;
    }

    public void setCurrentStatusId(int currentStatusId) {
        CurrentStatusId = currentStatusId;
    }

    public void setCurrentStatusIsStart(boolean currentStatusIsStart) {
        CurrentStatusIsStart = currentStatusIsStart;
    }

    public void setCurrentStatusTime(CustomDateTime currentStatusTime) {
        CurrentStatusTime = currentStatusTime;
    }

    public void setModuleVersion(String moduleVersion) {
        ModuleVersion = moduleVersion;
    }

    public void setSessionId(long sessionId) {
        SessionId = sessionId;
    }

    public void setSessionStart(CustomDateTime sessionStart) {
        SessionStart = sessionStart;
    }

    public void setTimekeepingEvents(ArrayList<TimekeepingEvent> timekeepingEvents) {
        TimekeepingEvents = timekeepingEvents;
    }
}
