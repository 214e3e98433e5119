package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;

/**
 * An instant (milliseconds since the epoch) seen in a time zone: the device's zone unless made
 * with nowUtc() or toUtc(), which use UTC. Field getters (year, hour ...) and formatters read the
 * time in that zone. A value parsed from text without a zone offset, or built from picker fields,
 * is "local": it stands for that wall-clock time on the device and ISODateTimeTypeAdapter writes it
 * back without an offset. Immutable; the plus/minus methods return new values.
 */
public final class CustomDateTime implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Joda's DateTime.toString() form: "2024-05-01T13:45:00.000-04:00", "Z" for UTC. */
    private static final DateTimeFormatter ISO_PRINTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");
    /** ISO date-time with an optional offset, as written by toDateTimeISO() or sent by the server. */
    private static final DateTimeFormatter ISO_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter();

    private final long millis;
    private final ZoneId zone;
    private final boolean local;

    /** Now, in the device's zone. */
    public CustomDateTime() {
        this(System.currentTimeMillis());
    }

    /** The given instant, in the device's zone. */
    public CustomDateTime(long millis) {
        this(millis, ZoneId.systemDefault(), false);
    }

    CustomDateTime(long millis, ZoneId zone, boolean local) {
        this.millis = millis;
        this.zone = zone;
        this.local = local;
    }

    public static CustomDateTime now() {
        return new CustomDateTime();
    }

    public static CustomDateTime nowUtc() {
        return new CustomDateTime(System.currentTimeMillis(), ZoneOffset.UTC, false);
    }

    public static CustomDateTime fromMillis(long millis) {
        return new CustomDateTime(millis);
    }

    /**
     * Rebuilds a local value from the millis of getMillis() (a picker's or a parsed local value).
     */
    public static CustomDateTime fromLocalMillis(long millis) {
        return new CustomDateTime(millis, ZoneId.systemDefault(), true);
    }

    /**
     * A local date and time on the device. Throws DateTimeException for a date that does not exist
     * (e.g. February 30) or a time skipped by a daylight-saving change.
     */
    public static CustomDateTime with(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
        LocalDateTime ldt = LocalDateTime.of(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour);
        ZoneId zone = ZoneId.systemDefault();
        if (zone.getRules().getValidOffsets(ldt).isEmpty()) {
            throw new DateTimeException("Illegal local time due to a time zone transition: " + ldt + " " + zone);
        }
        return new CustomDateTime(ZonedDateTime.of(ldt, zone).toInstant().toEpochMilli(), zone, true);
    }

    /**
     * Parses the ISO form of toDateTimeISO() and keeps its offset ("Z" gives UTC). Without an
     * offset the value is local. Throws DateTimeParseException.
     */
    public static CustomDateTime parse(String text) {
        TemporalAccessor parsed = ISO_PARSER.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
        if (parsed instanceof OffsetDateTime) {
            OffsetDateTime odt = (OffsetDateTime) parsed;
            return new CustomDateTime(odt.toInstant().toEpochMilli(), odt.getOffset(), false);
        }
        return ofLocal((LocalDateTime) parsed);
    }

    public static CustomDateTime parse(String text, CustomDateTimeFormatter formatter) {
        return formatter.parseDateTime(text);
    }

    /**
     * Whole days from start to end (negative when end is earlier), counted in start's zone.
     */
    public static int daysBetween(CustomDateTime start, CustomDateTime end) {
        return (int) ChronoUnit.DAYS.between(start.getZonedDateTime(), end.getZonedDateTime().withZoneSameInstant(start.zone));
    }

    static CustomDateTime ofLocal(LocalDateTime ldt) {
        ZoneId zone = ZoneId.systemDefault();
        return new CustomDateTime(ZonedDateTime.of(ldt, zone).toInstant().toEpochMilli(), zone, true);
    }

    ZonedDateTime getZonedDateTime() {
        return Instant.ofEpochMilli(millis).atZone(zone);
    }

    public long getMillis() {
        return millis;
    }

    public long getTime() {
        return millis;
    }

    public long toMillis() {
        return millis;
    }

    public boolean isLocal() {
        return local;
    }

    public int getYear() {
        return getZonedDateTime().getYear();
    }

    /** 1 (January) to 12. */
    public int getMonthOfYear() {
        return getZonedDateTime().getMonthValue();
    }

    public int getDayOfMonth() {
        return getZonedDateTime().getDayOfMonth();
    }

    /** ISO day of week: 1 = Monday ... 7 = Sunday. */
    public int getDayOfWeek() {
        return getZonedDateTime().getDayOfWeek().getValue();
    }

    public int getDayOfYear() {
        return getZonedDateTime().getDayOfYear();
    }

    public int getHourOfDay() {
        return getZonedDateTime().getHour();
    }

    public int getMinuteOfHour() {
        return getZonedDateTime().getMinute();
    }

    public boolean isAfter(CustomDateTime other) {
        return millis > other.millis;
    }

    /** Same instant, whatever the zones. */
    public boolean isEqual(CustomDateTime other) {
        return millis == other.millis;
    }

    public CustomDateTime plusMillis(int amount) {
        return new CustomDateTime(millis + amount, zone, local);
    }

    public CustomDateTime plusSeconds(int seconds) {
        return new CustomDateTime(millis + seconds * 1000L, zone, local);
    }

    public CustomDateTime minusSeconds(int seconds) {
        return plusSeconds(-seconds);
    }

    /** Adds wall-clock minutes in this value's zone. */
    public CustomDateTime plusMinutes(int minutes) {
        return new CustomDateTime(getZonedDateTime().plusMinutes(minutes).toInstant().toEpochMilli(), zone, local);
    }

    /** Drops the seconds and milliseconds. */
    public CustomDateTime truncateToMinutes() {
        return new CustomDateTime(getZonedDateTime().truncatedTo(ChronoUnit.MINUTES).toInstant().toEpochMilli(), zone, local);
    }

    /** The same instant in UTC. */
    public CustomDateTime toUtc() {
        return new CustomDateTime(millis, ZoneOffset.UTC, false);
    }

    /** The time of day in this value's zone. */
    public CustomLocalTime toLocalTime() {
        return new CustomLocalTime(getZonedDateTime().toLocalTime());
    }

    /** ISO text with milliseconds and offset, read back by parse(String). */
    public String toDateTimeISO() {
        return toString();
    }

    public String toString(CustomDateTimeFormatter formatter) {
        return formatter.print(this);
    }

    @Override
    public String toString() {
        return ISO_PRINTER.format(getZonedDateTime());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomDateTime)) {
            return false;
        }
        CustomDateTime other = (CustomDateTime) o;
        return millis == other.millis && zone.equals(other.zone);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis) * 31 + zone.hashCode();
    }
}
