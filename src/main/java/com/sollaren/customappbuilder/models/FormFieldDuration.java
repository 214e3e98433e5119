package com.sollaren.customappbuilder.models;

import java.util.Locale;

/**
 * A Duration field value: a signed length of time held in milliseconds. It is stored and sent as
 * whole seconds ({"DurationValue": n} in JSON, the seconds string in the section values table) and
 * shown as hours and minutes, e.g. 5,430 seconds is "1:30". A "no result" duration stands for a
 * calculation that had nothing to work on (an empty field); arithmetic with it gives no result
 * again, and it is shown as an empty string. CABCalc compares operand classes exactly, so this
 * class is final.
 */
public final class FormFieldDuration extends Number
{
    private static final long serialVersionUID = 1L;
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
    private static final double MILLIS_PER_HOUR = 60.0 * MILLIS_PER_MINUTE;

    private final long millis;
    private final boolean noResult;

    private FormFieldDuration(long millis, boolean noResult) {
        this.millis = noResult ? 0 : millis;
        this.noResult = noResult;
    }

    public static FormFieldDuration fromMillis(long millis, boolean noResult) {
        return new FormFieldDuration(millis, noResult);
    }

    public static FormFieldDuration fromSeconds(long seconds) {
        return new FormFieldDuration(seconds * MILLIS_PER_SECOND, false);
    }

    /**
     * Reads the seconds written by toSecondsStr (or an aggregate of them). Null or blank text is
     * no result.
     */
    public static FormFieldDuration fromSecondsStr(String seconds) {
        if (seconds == null || seconds.trim().isEmpty()) {
            return noResult();
        }
        return fromSeconds(Long.parseLong(seconds.trim()));
    }

    public static FormFieldDuration fromHours(double hours, boolean noResult) {
        return new FormFieldDuration(Math.round(hours * MILLIS_PER_HOUR), noResult);
    }

    public static FormFieldDuration zero() {
        return new FormFieldDuration(0, false);
    }

    public static FormFieldDuration noResult() {
        return new FormFieldDuration(0, true);
    }

    public boolean getNoResult() {
        return noResult;
    }

    public FormFieldDuration add(FormFieldDuration other) {
        return new FormFieldDuration(millis + other.millis, noResult || other.noResult);
    }

    public FormFieldDuration subtract(FormFieldDuration other) {
        return new FormFieldDuration(millis - other.millis, noResult || other.noResult);
    }

    public FormFieldDuration multiply(long factor) {
        return new FormFieldDuration(millis * factor, noResult);
    }

    public FormFieldDuration multiply(double factor) {
        return new FormFieldDuration(Math.round(millis * factor), noResult);
    }

    /**
     * The caller (CABCalc) turns a zero divisor into a zero duration before calling.
     */
    public FormFieldDuration divide(long divisor) {
        return new FormFieldDuration(Math.round((double) millis / divisor), noResult);
    }

    public FormFieldDuration divide(double divisor) {
        return new FormFieldDuration(Math.round(millis / divisor), noResult);
    }

    /**
     * Rounds to the nearest multiple of the given number of minutes, halves away from zero, like a
     * spreadsheet's MROUND: 1:37 with 15 gives 1:30, 1:38 gives 1:45. A multiple of 0 gives zero.
     */
    public FormFieldDuration mRound(int minutes) {
        long step = Math.abs((long) minutes) * MILLIS_PER_MINUTE;
        if (step == 0) {
            return new FormFieldDuration(0, noResult);
        }
        long steps = Math.round((double) Math.abs(millis) / step);
        return new FormFieldDuration(Long.signum(millis) * steps * step, noResult);
    }

    public double toHours() {
        return millis / MILLIS_PER_HOUR;
    }

    /**
     * Whole seconds, rounded half away from zero.
     */
    public long toSeconds() {
        return Math.round((double) millis / MILLIS_PER_SECOND);
    }

    public String toSecondsStr() {
        return String.valueOf(toSeconds());
    }

    /**
     * Hours (not capped at 24) and two-digit minutes, with any seconds dropped and a leading minus
     * for a negative duration: "1:30", "26:05", "-0:45". No result gives "".
     */
    public String toFormattedStr() {
        if (noResult) {
            return "";
        }
        long totalMinutes = Math.abs(millis) / MILLIS_PER_MINUTE;
        return String.format(Locale.US, "%s%d:%02d", millis < 0 ? "-" : "", totalMinutes / 60, totalMinutes % 60);
    }

    // As a Number the duration is its length in seconds.

    @Override
    public int intValue() {
        return (int) toSeconds();
    }

    @Override
    public long longValue() {
        return toSeconds();
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public double doubleValue() {
        return (double) millis / MILLIS_PER_SECOND;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormFieldDuration)) {
            return false;
        }
        FormFieldDuration other = (FormFieldDuration) o;
        return millis == other.millis && noResult == other.noResult;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis) * 31 + (noResult ? 1 : 0);
    }

    @Override
    public String toString() {
        return toFormattedStr();
    }
}
