package com.sollaren.customappbuilder.models

import android.content.Context
import android.text.format.DateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.time.format.ResolverStyle
import java.time.temporal.TemporalQueries
import java.util.Locale

/**
 * Prints and parses CustomDateTime text. Printing uses the value's own zone (print(long) the
 * device's zone) and the device's locale at the time of the call. Parsing throws
 * DateTimeParseException on text that does not match. Parsed text with a zone offset gives that
 * instant in the device's zone; text without one gives a local value (the wall-clock time on the
 * device); a missing date is 1970-01-01 and a missing time midnight.
 */
class CustomDateTimeFormatter private constructor(
    private val printer: DateTimeFormatter,
    private val parser: DateTimeFormatter = printer,
    private val offsetRequired: Boolean = false
) {

    fun parseDateTime(text: String): CustomDateTime {
        val parsed = parser.withLocale(Locale.getDefault()).parse(text)
        val date = parsed.query(TemporalQueries.localDate())
        val time = parsed.query(TemporalQueries.localTime())
        if (date == null && time == null) {
            throw DateTimeParseException("Text '$text' holds no date or time", text, 0)
        }
        val zone = parsed.query(TemporalQueries.zone())
        if (offsetRequired && zone == null) {
            throw DateTimeParseException("Text '$text' has no time zone offset", text, text.length)
        }
        val localDateTime = LocalDateTime.of(date ?: EPOCH_DATE, time ?: LocalTime.MIDNIGHT)
        return if (zone == null) {
            CustomDateTime.ofLocal(localDateTime)
        } else {
            CustomDateTime(ZonedDateTime.of(localDateTime, zone).toInstant().toEpochMilli(), ZoneId.systemDefault(), false)
        }
    }

    fun parseMillis(text: String): Long = parseDateTime(text).getMillis()

    /**
     * A null date-time prints the current time, as Joda did.
     */
    fun print(dateTime: CustomDateTime?): String =
        printer.withLocale(Locale.getDefault()).format((dateTime ?: CustomDateTime()).getZonedDateTime())

    fun print(millis: Long): String = print(CustomDateTime(millis))

    companion object {
        private val EPOCH_DATE: LocalDate = LocalDate.of(1970, 1, 1)
        private val LOCAL_PRINTER: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")

        /** ISO date-time whose offset may be "Z", "+HH:MM" or "+HHMM"; seconds and fraction optional. */
        private val OFFSET_DATE_TIME_PARSER: DateTimeFormatter = DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter()
            .withResolverStyle(ResolverStyle.STRICT)

        /** ISO with milliseconds and offset: "2024-05-01T13:45:00.000Z". */
        @JvmStatic
        val isoDateTimeFormatter = CustomDateTimeFormatter(
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX"), OFFSET_DATE_TIME_PARSER, true)

        /** ISO with offset, no milliseconds: "2024-05-01T13:45:00Z", "2024-05-01T09:45:00-04:00". */
        @JvmStatic
        val isoNoMsDateTimeFormatter = CustomDateTimeFormatter(
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX"), OFFSET_DATE_TIME_PARSER, true)

        /** ISO without offset: "2024-05-01T13:45:00"; this is how form date-time values are stored. */
        @JvmStatic
        val isoNoMsLocalDateTimeFormatter = CustomDateTimeFormatter(LOCAL_PRINTER, DateTimeFormatter.ISO_LOCAL_DATE_TIME)

        /** As isoNoMsLocalDateTimeFormatter, but also reads a time alone ("13:45:00", "T13:45:00") or a date alone. */
        @JvmStatic
        val isoNoMsDateOptionalLocalDateTimeFormatter = CustomDateTimeFormatter(LOCAL_PRINTER,
            DateTimeFormatterBuilder()
                .optionalStart().append(DateTimeFormatter.ISO_LOCAL_DATE).optionalEnd()
                .optionalStart().appendLiteral('T').optionalEnd()
                .optionalStart().append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT))

        /** As isoNoMsLocalDateTimeFormatter, but also reads a date alone ("2024-05-01"). */
        @JvmStatic
        val isoNoMsTimeOptionalLocalDateTimeFormatter = CustomDateTimeFormatter(LOCAL_PRINTER,
            DateTimeFormatterBuilder()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT))

        @JvmStatic
        val shortDateFormatter = CustomDateTimeFormatter(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))

        @JvmStatic
        val shortDateTimeFormatter = CustomDateTimeFormatter(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))

        @JvmStatic
        val fullDateFormatter = CustomDateTimeFormatter(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))

        @JvmStatic
        val fullDateShortTimeFormatter =
            CustomDateTimeFormatter(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.SHORT))

        @JvmStatic
        val longDateShortTimeFormatter =
            CustomDateTimeFormatter(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT))

        /**
         * Hours and minutes in the device's 12- or 24-hour setting: "1:45 PM" or "13:45".
         */
        @JvmStatic
        fun getShortTimeFormatter(context: Context): CustomDateTimeFormatter =
            forPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")

        /**
         * A Joda/java.text style pattern, e.g. "yyyy-MM-dd", "MM/dd/yyyy h:mm:ss a". Parsing is
         * strict (no February 30).
         */
        @JvmStatic
        fun forPattern(pattern: String): CustomDateTimeFormatter =
            CustomDateTimeFormatter(DateTimeFormatter.ofPattern(toJavaTimePattern(pattern)).withResolverStyle(ResolverStyle.STRICT))

        /**
         * Maps the letters that mean something else in java.time: years (y, Y) become the
         * proleptic year u, which strict parsing needs; Joda's offsets Z ("-0800"), ZZ ("-08:00")
         * and ZZZ (zone id) become xx, xxx and VV. Quoted text is kept.
         */
        private fun toJavaTimePattern(pattern: String): String {
            val sb = StringBuilder()
            var quoted = false
            var i = 0
            while (i < pattern.length) {
                val c = pattern[i]
                var run = 1
                if (c == '\'') {
                    quoted = !quoted
                } else if (!quoted) {
                    while (i + run < pattern.length && pattern[i + run] == c) run++
                }
                when {
                    quoted || c == '\'' -> sb.append(c)
                    c == 'y' || c == 'Y' -> sb.append("u".repeat(run))
                    c == 'Z' -> sb.append(if (run == 1) "xx" else if (run == 2) "xxx" else "VV")
                    else -> sb.append(c.toString().repeat(run))
                }
                i += run
            }
            return sb.toString()
        }
    }
}
