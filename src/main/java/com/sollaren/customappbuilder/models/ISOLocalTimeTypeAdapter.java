/*
 * Converts CustomLocalTime to and from a JSON string for Gson, using one CustomLocalTimeFormatter
 * in both directions so that what write prints is what read parses. A JSON null and a null value
 * map to each other.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ISOLocalTimeTypeAdapter extends TypeAdapter<CustomLocalTime>
{
    private CustomLocalTimeFormatter localTimeFormatter;

    public ISOLocalTimeTypeAdapter()
    {
        localTimeFormatter = CustomLocalTimeFormatter.getLocalTimeFormatter();
    }

    @Override
    public CustomLocalTime read(JsonReader in) throws IOException
    {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        String s = in.nextString();
        return CustomLocalTime.parse(s, localTimeFormatter);
    }

    @Override
    public void write(JsonWriter out, CustomLocalTime value) throws IOException
    {
        if (value == null)
            out.nullValue();
        else
            out.value(localTimeFormatter.print(value));
    }
}
