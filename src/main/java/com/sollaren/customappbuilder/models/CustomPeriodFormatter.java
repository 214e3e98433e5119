package com.sollaren.customappbuilder.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints a CustomPeriod in words, largest unit first, leaving out zero units: "1 hour, 2 minutes
 * and 3 seconds", "45 milliseconds"; an empty period is "0 milliseconds".
 */
public final class CustomPeriodFormatter
{
    private static final String[] UNITS = {"day", "hour", "minute", "second", "millisecond"};
    private static final long[] UNIT_MILLIS = {86_400_000L, 3_600_000L, 60_000L, 1_000L, 1L};

    public String print(CustomPeriod period) {
        long rest = Math.abs(period.getMillis());
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < UNITS.length; i++) {
            long amount = rest / UNIT_MILLIS[i];
            rest %= UNIT_MILLIS[i];
            if (amount != 0) {
                parts.add(amount + " " + UNITS[i] + (amount == 1 ? "" : "s"));
            }
        }
        if (parts.isEmpty()) {
            return "0 milliseconds";
        }
        String last = parts.remove(parts.size() - 1);
        String text = parts.isEmpty() ? last : String.join(", ", parts) + " and " + last;
        return (period.getMillis() < 0 ? "-" : "") + text;
    }
}
