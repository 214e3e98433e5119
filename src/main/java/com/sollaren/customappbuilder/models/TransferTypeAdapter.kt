/*
 * Converts Transfer objects to and from JSON by hand with Gson's streaming reader and writer.
 * Writing emits ToUserId only when it is not -1, always emits Action and NewForm, and emits Notes
 * only when non-empty. Reading fills a fresh Transfer from the names it knows and skips every
 * other value.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class TransferTypeAdapter : TypeAdapter<Transfer?>() {
    override fun write(out: JsonWriter, transfer: Transfer?) {
        if (transfer == null) {
            out.nullValue()
            return
        }

        out.beginObject()

        // A toUserId of -1 leaves ToUserId out of the output.
        if (transfer.toUserId != -1) {
            out.name("ToUserId").value(transfer.toUserId)
        }

        // action and newForm must be set before writing, since null in either throws.
        out.name("Action").value(transfer.action!!.name)

        // Notes are written only when not empty
        if (transfer.notes != null && transfer.notes!!.isNotEmpty()) {
            out.name("Notes").value(transfer.notes)
        }

        out.name("NewForm").value(transfer.newForm!!)

        out.endObject()
    }

    override fun read(reader: JsonReader): Transfer? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val transfer = Transfer()
        reader.beginObject()
        var fieldName: String? = null

        while (reader.hasNext()) {
            val token = reader.peek()
            when (token) {
                JsonToken.NAME -> {
                    //read the field name
                    fieldName = reader.nextName()
                }

                else -> {}
            }

            // Each loop pass first reads a name, then the matching branch consumes its value;
            // ToUserName is read here though never written.
            if ("ToUserId" == fieldName) {
                transfer.toUserId = reader.nextInt()
            } else if ("ToUserName" == fieldName) {
                transfer.toUserName = reader.nextString()
            } else if ("Action" == fieldName) {
                // valueOf throws when the string matches no TransferActionType constant.
                transfer.action = TransferActionType.valueOf(reader.nextString())
            } else if ("Notes" == fieldName) {
                transfer.notes = if (reader.peek() == JsonToken.NULL) { reader.nextNull(); null } else reader.nextString()
            } else if ("NewForm" == fieldName) {
                transfer.newForm = reader.nextBoolean()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()

        return transfer
    }
}
