package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.time.LocalTime;

/**
 * A time of day with no date or zone, e.g. a tracking schedule's start and end (read and written
 * by ISOLocalTimeTypeAdapter). Immutable.
 */
public final class CustomLocalTime implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LocalTime time;

    CustomLocalTime(LocalTime time) {
        this.time = time;
    }

    /**
     * Throws DateTimeParseException when the text does not match the formatter.
     */
    public static CustomLocalTime parse(String text, CustomLocalTimeFormatter formatter) {
        return new CustomLocalTime(formatter.parse(text));
    }

    LocalTime getLocalTime() {
        return time;
    }

    public boolean isAfter(CustomLocalTime other) {
        return time.isAfter(other.time);
    }

    public boolean isBefore(CustomLocalTime other) {
        return time.isBefore(other.time);
    }

    public boolean isEqual(CustomLocalTime other) {
        return time.equals(other.time);
    }

    @Override
    public String toString() {
        return time.toString();
    }
}
