/*
 * Base for the JSON models, giving each one Gson serialization with the app's custom type adapters
 * for form data, dates, times, messages and custom lists.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BaseModel
{
    /**
     * A fresh Gson with all adapters is built on every call, so toJson and fromJson use the same
     * configuration.
     */
    public static Gson getGson() {
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(false));
        gb.registerTypeAdapter(CustomDateTime.class, new ISODateTimeTypeAdapter());
        gb.registerTypeAdapter(CustomLocalTime.class, new ISOLocalTimeTypeAdapter());
        gb.registerTypeAdapterFactory(new MessageTypeAdapterFactory());
        gb.registerTypeAdapter(CustomListDataValue.class, new CustomListDataValueTypeAdapter());
        gb.registerTypeAdapter(CustomListFilterDefinition.class, new CustomListFilterDefTypeAdapter());

        return gb.create();
    }

    public String toJson()
    {
        Gson gson = getGson();
        // The runtime class is passed so the subclass's own fields are written, then the JSON text
        // goes through Utilities.encodeUtf8.
        String result = gson.toJson(this, this.getClass());
        return Utilities.encodeUtf8(result);
    }

    public static <T> T fromJson(String json, Class<T> clazz)
    {
        Gson gson = getGson();
        return gson.fromJson(json, clazz);
    }
}
