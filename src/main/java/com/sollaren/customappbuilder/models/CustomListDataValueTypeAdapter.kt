package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * JSON form: {"ColumnIndex": 1, "Value": "text"} for one value, or {"ColumnIndex": 1, "Value":
 * ["a", "b"]} for several. Numbers and booleans are read as their text.
 */
class CustomListDataValueTypeAdapter : TypeAdapter<CustomListDataValue?>() {
    override fun write(out: JsonWriter, value: CustomListDataValue?) {
        if (value == null) {
            out.nullValue()
            return
        }

        out.beginObject()
        out.name("ColumnIndex").value(value.columnIndex.toLong())
        val values = value.values
        if (values != null) {
            out.name("Value").beginArray()
            for (v in values) {
                out.value(v)
            }
            out.endArray()
        } else if (value.value != null) {
            out.name("Value").value(value.value)
        }
        out.endObject()
    }

    override fun read(reader: JsonReader): CustomListDataValue? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val dataValue = CustomListDataValue()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when {
                reader.peek() == JsonToken.NULL -> reader.nextNull()
                name == "ColumnIndex" -> dataValue.columnIndex = reader.nextInt()
                name == "Value" && reader.peek() == JsonToken.BEGIN_ARRAY -> {
                    val values = ArrayList<String>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        readText(reader)?.let { values.add(it) }
                    }
                    reader.endArray()
                    dataValue.values = values
                }
                name == "Value" -> dataValue.value = readText(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        return dataValue
    }

    private fun readText(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            // nextString also returns numbers as they appear in the JSON text
            else -> reader.nextString()
        }
    }
}
