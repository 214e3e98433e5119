package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a field's DefaultValue, which the server sends either as one value or as an array of
 * values (a multi-select field), into a list of strings; writes it back as an array.
 */
public class DefaultValueTypeAdapter extends TypeAdapter<List<String>>
{
    @Override
    public void write(JsonWriter out, List<String> values) throws IOException
    {
        if (values == null)
        {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (String value : values)
        {
            out.value(value);
        }
        out.endArray();
    }

    @Override
    public List<String> read(JsonReader in) throws IOException
    {
        if (in.peek() == JsonToken.NULL)
        {
            in.nextNull();
            return null;
        }
        List<String> values = new ArrayList<>();
        if (in.peek() == JsonToken.BEGIN_ARRAY)
        {
            in.beginArray();
            while (in.hasNext())
            {
                values.add(readValue(in));
            }
            in.endArray();
        }
        else
        {
            values.add(readValue(in));
        }
        return values;
    }

    private static String readValue(JsonReader in) throws IOException
    {
        switch (in.peek())
        {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return String.valueOf(in.nextBoolean());
            default:
                // Numbers are read as their text, as they were written
                return in.nextString();
        }
    }
}
