package com.sollaren.customappbuilder.models;

/**
 * A length of time, for logging how long something lasted (CustomPeriodFormatter prints it).
 */
public final class CustomPeriod
{
    private final long millis;

    public CustomPeriod(long millis) {
        this.millis = millis;
    }

    /**
     * From start to end; a null end or start stands for now.
     */
    public CustomPeriod(CustomDateTime start, CustomDateTime end) {
        long now = System.currentTimeMillis();
        this.millis = (end != null ? end.getMillis() : now) - (start != null ? start.getMillis() : now);
    }

    long getMillis() {
        return millis;
    }
}
