/*
 * Reads and writes CustomDateTime values as ISO date-time strings for Gson. Reading tries three
 * formatters in turn and keeps the first that parses; writing picks one of two formatters by
 * whether the value is local. A JSON null and a null CustomDateTime map to each other.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.format.DateTimeParseException;

public class ISODateTimeTypeAdapter extends TypeAdapter<CustomDateTime>
{
    private CustomDateTimeFormatter dateTimeFormatterISO;
    private CustomDateTimeFormatter dateTimeFormatterISONoMillis;
    private CustomDateTimeFormatter dateTimeFormatterISONoMillisNoTz;

    public ISODateTimeTypeAdapter()
    {
        dateTimeFormatterISO = CustomDateTimeFormatter.getIsoDateTimeFormatter();
        dateTimeFormatterISONoMillis = CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter();
        dateTimeFormatterISONoMillisNoTz = CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();
    }

    @Override
    public CustomDateTime read(JsonReader in) throws IOException
    {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        String s = in.nextString();

        // The check is made on the raw string, and only strings ending in Z are converted to UTC.
        // The third, timezone-less formatter returns its result directly without this step.
        boolean isUtcFormat = s.endsWith("Z");
        long milliseconds;
        try {
            milliseconds = dateTimeFormatterISO.parseMillis(s);
        }
        catch (DateTimeParseException ex1) {
            try {
                milliseconds = dateTimeFormatterISONoMillis.parseMillis(s);
            }
            catch (DateTimeParseException ex2) {
                // Both earlier formatters have thrown by this point, so the string is parsed as a
                // local date-time.
                return CustomDateTime.parse(s, dateTimeFormatterISONoMillisNoTz);
            }
        }

        if (isUtcFormat)
            return new CustomDateTime(milliseconds).toUtc();
        else
            return new CustomDateTime(milliseconds);
    }

    @Override
    public void write(JsonWriter out, CustomDateTime value) throws IOException
    {
        // Local values use the formatter that read falls back to last; other values use the second
        // formatter read tries.
        if (value == null)
            out.nullValue();
        else if (value.isLocal())
            out.value(dateTimeFormatterISONoMillisNoTz.print(value));
        else
            out.value(dateTimeFormatterISONoMillis.print(value));
    }
}
