package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * JSON form: {"FilterColumnIndex": 2, "FilterValueFieldReference": "1.3"}. Unknown names are
 * skipped.
 */
class CustomListFilterDefTypeAdapter : TypeAdapter<CustomListFilterDefinition?>() {
    override fun write(out: JsonWriter, value: CustomListFilterDefinition?) {
        if (value == null) {
            out.nullValue()
            return
        }

        out.beginObject()
        out.name("FilterColumnIndex").value(value.filterColumnIndex.toLong())
        out.name("FilterValueFieldReference").value(value.filterValueFieldReference)
        out.endObject()
    }

    override fun read(reader: JsonReader): CustomListFilterDefinition? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val definition = CustomListFilterDefinition()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
            } else if (name == "FilterColumnIndex") {
                definition.filterColumnIndex = reader.nextInt()
            } else if (name == "FilterValueFieldReference") {
                definition.filterValueFieldReference = reader.nextString()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()

        return definition
    }
}
