/*
 * A Gson factory that takes over only the exact Message type. Reading hands the object to the
 * adapter Gson would otherwise use. Writing emits a reduced object: MessageId, SentTime,
 * Recipients as arrays of ids, Subject and Body.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class MessageTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Returning null tells Gson to try the next factory. Because the raw type must be exactly
        // Message, subclasses are not matched.
        if (type.getRawType() != Message.class) {
            return null;
        }

        return (TypeAdapter<T>) new TypeAdapter<Message>() {
            @Override
            public Message read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }

                // getDelegateAdapter skips this factory when it looks up the adapter, so the read
                // cannot recurse back into itself.
                return gson.getDelegateAdapter(MessageTypeAdapterFactory.this, TypeToken.get(Message.class)).read(reader);
            }

            @Override
            public void write(JsonWriter out, Message value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }

                out.beginObject();
                out.name("MessageId").value(value.getMessageId());

                out.name("SentTime");
                // Serializes the sent time with whatever adapter the enclosing Gson has for
                // CustomDateTime, writing into the same stream.
                gson.toJson(value.getSentTime(), CustomDateTime.class, out);

                out.name("Recipients");
                out.beginObject();

                // An empty list omits its key entirely. For example, users {4,8} with no groups
                // write "Recipients":{"Users":[4,8]}.
                if (!value.getRecipients().getUsers().isEmpty()) {
                    out.name("Users");
                    out.beginArray();
                    for (User user: value.getRecipients().getUsers()) {
                        out.value(user.getId());
                    }
                    out.endArray();
                }

                if (!value.getRecipients().getGroups().isEmpty()) {
                    out.name("Groups");
                    out.beginArray();
                    for (Group group: value.getRecipients().getGroups()) {
                        out.value(group.getGroupId());
                    }
                    out.endArray();
                }

                out.endObject();

                out.name("Subject").value(value.getSubject());
                out.name("Body").value(value.getBody());
                out.endObject();
            }
        };
    }
}
