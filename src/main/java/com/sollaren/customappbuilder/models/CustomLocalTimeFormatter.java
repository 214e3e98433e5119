package com.sollaren.customappbuilder.models;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads and writes CustomLocalTime text.
 */
public final class CustomLocalTimeFormatter
{
    /**
     * ISO local time: prints "HH:mm:ss", reads "HH:mm", "HH:mm:ss" or "HH:mm:ss.fraction".
     */
    private static final CustomLocalTimeFormatter LOCAL_TIME = new CustomLocalTimeFormatter(
            DateTimeFormatter.ofPattern("HH:mm:ss"),
            DateTimeFormatter.ISO_LOCAL_TIME);

    private final DateTimeFormatter printer;
    private final DateTimeFormatter parser;

    private CustomLocalTimeFormatter(DateTimeFormatter printer, DateTimeFormatter parser) {
        this.printer = printer;
        this.parser = parser;
    }

    public static CustomLocalTimeFormatter getLocalTimeFormatter() {
        return LOCAL_TIME;
    }

    public String print(CustomLocalTime localTime) {
        return printer.format(localTime.getLocalTime());
    }

    LocalTime parse(String text) {
        return LocalTime.parse(text, parser);
    }
}
