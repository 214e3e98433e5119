/*
 * Holds a tracking schedule read from JSON through the SerializedName keys and decides whether
 * tracking is active at a given moment. isTrackingScheduleActive makes the decision. It uses
 * isoDowToStr to turn the ISO day number of the date into a three-letter name, and
 * daysOfWeekContains to look that name up in the configured days. For an overnight window,
 * getPrevIsoDow lets the part after midnight count against the day the window started on.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

public class TrackingSchedule extends BaseModel {
    public static int DEFAULT_TRACKING_INTERVAL = 60;

    @SerializedName("Interval")
    private int interval = DEFAULT_TRACKING_INTERVAL;
    @SerializedName("AllDay")
    private boolean allDay;
    @SerializedName("ScheduleMode")
    private TrackingScheduleMode scheduleMode = TrackingScheduleMode.Always;
    @SerializedName("StartTime")
    private CustomLocalTime startTime;
    @SerializedName("EndTime")
    private CustomLocalTime endTime;
    @SerializedName("DaysOfWeek")
    private String []daysOfWeek = {};

    // ISO day of week: 1 = Monday ... 7 = Sunday
    public String isoDowToStr(int dow) {
        // Values outside 1..7 match no case, so the result stays the empty string.
        String dowStr = "";

        switch (dow) {
            case 1:
                dowStr = "Mon";
                break;

            case 2:
                dowStr = "Tue";
                break;

            case 3:
                dowStr = "Wed";
                break;

            case 4:
                dowStr = "Thu";
                break;

            case 5:
                dowStr = "Fri";
                break;

            case 6:
                dowStr = "Sat";
                break;

            case 7:
                dowStr = "Sun";
                break;
        }

        return dowStr;
    }

    /**
     * Wraps forward, so Sunday (7) is followed by Monday (1).
     */
    public int getNextIsoDow(int dow) {
        dow++;
        if (dow > 7) {
            dow = 1;
        }
        return dow;
    }

    /**
     * Wraps backward, so Monday (1) is preceded by Sunday (7). isTrackingScheduleActive uses this
     * to find the day an overnight window began.
     */
    public int getPrevIsoDow(int dow) {
        dow--;
        if (dow < 1) {
            dow = 7;
        }
        return dow;
    }

    /**
     * Linear scan with exact, case-sensitive equals. The caller must ensure daysOfWeek is not
     * null, as isTrackingScheduleActive does.
     */
    public boolean daysOfWeekContains(String dow) {
        boolean contains = false;

        for (String str : daysOfWeek) {
            if (str.equals(dow)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    public boolean isTrackingScheduleActive(CustomDateTime dateTime) {
        // Always mode is active regardless of the other fields. DaysOfWeek mode needs the day list
        // and either allDay or both times. Any other mode, a null mode, and every path that does
        // not return early give false.
        if (scheduleMode == TrackingScheduleMode.Always) {
            return true;

        } else if (scheduleMode == TrackingScheduleMode.DaysOfWeek) {
            if (daysOfWeek != null) {
                int dayOfWeek = dateTime.getDayOfWeek();
                String dayOfWeekStr = isoDowToStr(dayOfWeek);

                // All-day mode ignores startTime and endTime and checks only the day.
                if (allDay) {
                    if (daysOfWeekContains(dayOfWeekStr)) {
                        return true;
                    }

                } else if (startTime != null && endTime != null) {
                    // When startTime equals endTime, neither the same-day nor the overnight branch
                    // matches, so the result is false.
                    CustomLocalTime localTime = dateTime.toLocalTime();

                    // startTime < endTime
                    if (startTime.isBefore(endTime)) {
                        // Same-day window, start inclusive and end exclusive: 09:00-17:00 is
                        // active at 09:00 and 16:59 but not at 17:00, and the current day must be
                        // listed.
                        if ((localTime.isEqual(startTime) || (localTime.isAfter(startTime) && localTime.isBefore(endTime))) && daysOfWeekContains(dayOfWeekStr)) {
                            return true;
                        }

                        // startTime > endTime
                    } else if (startTime.isAfter(endTime)) {
                        // check if after/equal the start time
                        if (localTime.isEqual(startTime) || localTime.isAfter(startTime)) {
                            // see if this day is in the set
                            if (daysOfWeekContains(dayOfWeekStr)) {
                                // Times from the start up to midnight belong to the current day.
                                return true;
                            }

                            // check if before end time
                        } else {
                            // get the previous iso dow
                            dayOfWeek = getPrevIsoDow(dayOfWeek);

                            // convert to 3 letter day
                            dayOfWeekStr = isoDowToStr(dayOfWeek);

                            // see if this day is in the set
                            if (localTime.isBefore(endTime) && daysOfWeekContains(dayOfWeekStr)) {
                                // Overnight example with start 22:00, end 06:00 and days {"Fri"}.
                                // Saturday 03:00 is before the start, so the previous day Fri is
                                // checked, and since 03:00 is before 06:00 tracking is active.
                                // Saturday 07:00 falls in the gap and is not active.
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public String []getDaysOfWeek() {
        return daysOfWeek;
    }

    public CustomLocalTime getEndTime() {
        return endTime;
    }

    public int getInterval() {
        return interval;
    }

    public TrackingScheduleMode getScheduleMode() {
        return scheduleMode;
    }

    public CustomLocalTime getStartTime() {
        return startTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setDaysOfWeek(String[] daysOfWeek) {
        // Stored as given. A null array makes isTrackingScheduleActive return false in DaysOfWeek
        // mode, and getDaysOfWeek then returns null.
        this.daysOfWeek = daysOfWeek;
    }

    public void setEndTime(CustomLocalTime endTime) {
        this.endTime = endTime;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setScheduleMode(TrackingScheduleMode scheduleMode) {
        this.scheduleMode = scheduleMode;
    }

    public void setStartTime(CustomLocalTime startTime) {
        this.startTime = startTime;
    }
}
