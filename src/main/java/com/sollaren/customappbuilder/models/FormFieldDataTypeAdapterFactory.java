/*
 * Converts FormFieldData objects to and from JSON for Gson. create hands back an adapter only for
 * FormFieldData. That adapter's read walks the object's names, and the factory's readValue,
 * readValues and readAggregateValuesCache turn each JSON value into a BigInteger, BigDecimal,
 * String, Boolean, Location, FormFieldBinaryData, FormFieldScanData, FormFieldDuration or NfcScan.
 * Writing runs the other way through writeValues, writeValue, writeCaptured and
 * writeAggregateValuesCache inside the adapter. The two flags set at construction are shared by
 * every adapter the factory creates: verboseSerialization picks between a full dump of the field
 * and a compact record of changed or deleted fields, and saveHidden adds the hidden flag to the
 * full dump.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Gson type adapter factory deserializes and serializes FormFieldData instances.
 * A FormFieldData instance has path and values, field value representations.
 * This class converts all values to the following datatypes - BigInteger, BigDecimal, Long,
 * Double, String, Boolean or FormFieldBinaryData, FormFieldDuration, FormFieldScanData,
 * Location or NfcScan.
 */
public class FormFieldDataTypeAdapterFactory implements TypeAdapterFactory
{
    private static final Logger Log = LoggerFactory.getLogger(FormFieldDataTypeAdapterFactory.class);
    /**
     * When true, write emits every field with last values, current values, capture data and the
     * aggregate cache, with durations wrapped. When false it emits only modified or deleted fields
     * that are neither hidden nor read-only, in a compact form.
     */
    private boolean verboseSerialization;
    /**
     * Only matters in verbose mode, where it adds a hidden flag to the output; the one-argument
     * constructor leaves it false.
     */
    private boolean saveHidden;

    public FormFieldDataTypeAdapterFactory(boolean verboseSerialization)
    {
        this.verboseSerialization = verboseSerialization;
    }

    public FormFieldDataTypeAdapterFactory(boolean verboseSerialization, boolean saveHidden)
    {
        this.verboseSerialization = verboseSerialization;
        this.saveHidden = saveHidden;
    }

    /**
     * Reads an array of single-entry objects such as [{"a": 5}, {"b": "x"}] into a map of
     * aggregate id to value, giving a=BigInteger 5 and b="x". A repeated id keeps the later value,
     * and a JSON null is stored as a null value. Each entry object must hold exactly one name,
     * since endObject follows the first value.
     */
    private Map<String, Object> readAggregateValuesCache(JsonReader reader) throws IOException {
        Map<String, Object> aggregateValuesCache = new HashMap<>();
        reader.beginArray();
        while (reader.peek() != JsonToken.END_ARRAY) {
            reader.beginObject();
            String aggId = reader.nextName();
            Object aggValue = readValue(reader);
            reader.endObject();
            aggregateValuesCache.put(aggId, aggValue);
        }
        reader.endArray();
        return aggregateValuesCache;
    }

    /**
     * Turns the next JSON value into a model object and consumes it; a JSON null yields null.
     * Objects are told apart by their first name only, so the writer must put that name first:
     * Latitude for Location, Id for FormFieldBinaryData, ScanValue for FormFieldScanData,
     * DurationValue for FormFieldDuration and TNF for NfcScan.
     */
    private Object readValue(JsonReader reader) throws IOException
    {
        Object item = null;
        switch(reader.peek()) {
            case STRING:
                item = reader.nextString();
                break;
            case NUMBER:
                // Numbers are read as text so no precision is lost. A value with an exponent is
                // expanded first, so 1.5E3 becomes 1500 and ends up a BigInteger, while 1E-2
                // becomes 0.01 and ends up a BigDecimal.
                String number = reader.nextString();
                if (number.contains("E") || number.contains("e")) {
                    // Convert scientific notation to plain string
                    number = new BigDecimal(number).toPlainString();
                }

                // A decimal point alone decides the type: 42 gives a BigInteger, 3.0 gives a
                // BigDecimal.
                item = number.contains(".") ? new BigDecimal(number) : new BigInteger(number);
                break;
            case BOOLEAN:
                item = reader.nextBoolean();
                break;
            case NULL:
                reader.nextNull();
                break;
            case BEGIN_OBJECT:
                reader.beginObject();
                String name = reader.nextName();
                // A Location is expected as Latitude then Longitude, the order writeValue
                // produces.
                if (name.equals("Latitude")) {
                    Location location = new Location();
                    item = location;
                    location.setLatitude(reader.nextDouble());
                    name = reader.nextName(); // Longitude
                    if (name.equals("Longitude"))
                        location.setLongitude(reader.nextDouble());
                }
                else if (name.equals("Id")) {
                    FormFieldBinaryData formFieldBinaryData = new FormFieldBinaryData();
                    item = formFieldBinaryData;

                    // The Id may be null. The remaining names are taken in the order writeValue
                    // writes them: at most one type-specific group, then BinaryDataType.
                    if (reader.peek() == JsonToken.NULL)
                        reader.nextNull();
                    else
                        formFieldBinaryData.setId(reader.nextString());
                    // Each type-specific name also sets the binary data type (0 for Notes, 1 for
                    // DurationSeconds, 2 for FileName), so the object has a type even without a
                    // trailing BinaryDataType. A trailing BinaryDataType, when present, replaces
                    // it.
                    if (reader.peek() == JsonToken.NAME) {
                        name = reader.nextName();
                        if (name.equals("Notes")) {
                            if (reader.peek() == JsonToken.NULL)
                                reader.nextNull();
                            else {
                                formFieldBinaryData.setNotes(reader.nextString());
                                formFieldBinaryData.setBinaryDataType(0);
                            }
                        }
                        else if (name.equals("DurationSeconds")) {
                            if (reader.peek() == JsonToken.NULL)
                                reader.nextNull();
                            else {
                                formFieldBinaryData.setDurationSeconds(reader.nextInt());
                                formFieldBinaryData.setBinaryDataType(1);
                            }
                        }
                        else if (name.equals("FileName")) {
                            if (reader.peek() == JsonToken.NULL)
                                reader.nextNull();
                            else {
                                formFieldBinaryData.setFileName(reader.nextString());
                                formFieldBinaryData.setBinaryDataType(2);
                            }
                            // FileName is expected to be followed by Size, as writeValue writes
                            // the two together for attachments.
                            name = reader.nextName();
                            if (name.equals("Size"))
                                formFieldBinaryData.setSize(reader.nextInt());
                        }
                        else if (name.equals("Size")) {
                            // A null FileName is left out when written (nulls are not
                            // serialized), so Size can follow Id directly.
                            formFieldBinaryData.setSize(reader.nextInt());
                        }
                        else if (name.equals("BinaryDataType")) {
                            // When no type-specific group was written, BinaryDataType can come
                            // straight after Id.
                            if (reader.peek() == JsonToken.NULL)
                                reader.nextNull();
                            else
                                formFieldBinaryData.setBinaryDataType(reader.nextInt());
                        }
                        else {
                            // Any other name is logged and its value skipped, along with every
                            // name that follows. The object is then closed here, and the break
                            // leaves the switch so the shared endObject below is not called a
                            // second time.
                            while (true) {
                                Log.error("readValue(): Unsupported name={}, id={}", name, formFieldBinaryData.getId());
                                reader.skipValue();
                                if (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT)
                                    name = reader.nextName();
                                else
                                    break;
                            }
                            reader.endObject();
                            break;
                        }
                    }
                    // Reads a BinaryDataType that follows a type-specific group; it replaces the
                    // type set above.
                    if (reader.peek() == JsonToken.NAME) {
                        name = reader.nextName(); // BinaryDataType
                        if (name.equals("BinaryDataType")) {
                            if (reader.peek() == JsonToken.NULL)
                                reader.nextNull();
                            else
                                formFieldBinaryData.setBinaryDataType(reader.nextInt());
                        }
                    }
                }
                else if (name.equals("ScanValue")) {
                    FormFieldScanData formFieldScanData = new FormFieldScanData();
                    item = formFieldScanData;

                    if (reader.peek() == JsonToken.NULL)
                        reader.nextNull();
                    else
                        formFieldScanData.setScanValue(reader.nextString());
                }
                else if (name.equals("DurationValue")) {
                    // A null DurationValue maps to FormFieldDuration.noResult() rather than null,
                    // so the item stays non-null and readValues keeps the list.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        item = FormFieldDuration.noResult();
                    }
                    else
                        item = FormFieldDuration.fromSeconds(reader.nextLong());
                }
                else if (name.equals("TNF")) {
                    // Missing or null parts default to 0 and empty strings. Id may be spelled Id
                    // or ID and may be absent, since writeValue leaves out an empty Id, so the
                    // second name can be either Id or Payload.
                    int tnf = 0;
                    String type = "";
                    String id = "";
                    String payload = "";

                    if (reader.peek() == JsonToken.NULL)
                        reader.nextNull();
                    else
                        tnf = reader.nextInt();
                    if (reader.peek() == JsonToken.NAME) {
                        name = reader.nextName(); // Type
                        if (name.equals("Type")) {
                            if (reader.peek() != JsonToken.NULL)
                                type = reader.nextString();
                            else
                                reader.nextNull();
                        }
                    }
                    if (reader.peek() == JsonToken.NAME) {
                        name = reader.nextName(); // Id/Payload
                        if (name.equals("Id") || name.equals("ID")) {
                            if (reader.peek() != JsonToken.NULL)
                                id = reader.nextString();
                            else
                                reader.nextNull();
                        }
                        else if (name.equals("Payload")) {
                            if (reader.peek() != JsonToken.NULL)
                                payload = reader.nextString();
                            else
                                reader.nextNull();
                        }
                    }
                    if (reader.peek() == JsonToken.NAME) {
                        name = reader.nextName(); // Payload
                        if (name.equals("Payload")) {
                            if (reader.peek() == JsonToken.NULL)
                                reader.nextNull();
                            else
                                payload = reader.nextString();
                        }
                    }
                    NfcScan nfcScan = new NfcScan(tnf, type, id, payload);
                    item = nfcScan;
                }
                // Closes the object for every branch except the unsupported-name path of
                // FormFieldBinaryData, which closes it itself.
                reader.endObject();
                break;
        }
        return item;
    }

    /**
     * Reads an array of values. If any element comes out null, the rest are skipped and the whole
     * result is null, so [1, null, 2] gives null, not a shorter list. An empty array gives an
     * empty list.
     */
    private List<Object> readValues(JsonReader reader) throws IOException
    {
        List<Object> items = new ArrayList<>();
        reader.beginArray();
        while (reader.peek() != JsonToken.END_ARRAY) {
            Object item = readValue(reader);
            if (item == null) {
                items = null;
                while (reader.peek() != JsonToken.END_ARRAY)
                    reader.skipValue();
                break;
            }
            items.add(item);
        }
        reader.endArray();
        return items;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type)
    {
        // Returning null tells Gson this factory does not handle the type, so other adapters are
        // tried. Subclasses of FormFieldData are not matched, because the raw type must be equal.
        if (type.getRawType() != FormFieldData.class)
            return null;

        TypeAdapter<T> typeAdapter = new TypeAdapter<T>()
        {
            // Writes the cache in the shape readAggregateValuesCache expects, one single-entry
            // object per map entry, with durations wrapped. Entry order follows the map's
            // iteration order. A null cache writes nothing, not even the name.
            private void writeAggregateValuesCache(JsonWriter writer, Map<String, Object> aggregateValuesCache) throws IOException {
                if (aggregateValuesCache != null) {
                    writer.name("AggregateValuesCache");
                    writer.beginArray();
                    for (Map.Entry<String, Object> entry : aggregateValuesCache.entrySet()) {
                        String aggId = entry.getKey();
                        Object aggValue = entry.getValue();
                        writer.beginObject();
                        writer.name(aggId);
                        writeValue(gson, writer, aggValue, true);
                        writer.endObject();
                    }
                    writer.endArray();
                }
            }

            // Captured goes through the Gson instance's own adapter for CustomDateTime. CapturedAt
            // is left out when it is null or when Utilities.isZeroLatLon reports its coordinates
            // as zero.
            private void writeCaptured(JsonWriter writer, CustomDateTime captured, Location capturedAt) throws IOException {
                if (captured != null) {
                    writer.name("Captured");
                    gson.toJson(gson.toJsonTree(captured), writer);
                }
                if (capturedAt != null && !Utilities.isZeroLatLon(capturedAt.getLatitude(), capturedAt.getLongitude())) {
                    writer.name("CapturedAt");
                    gson.toJson(gson.toJsonTree(capturedAt), writer);
                }
            }

            // Writes one value by its runtime type, in the layouts readValue recognises.
            // wrapDuration chooses between {"DurationValue": seconds}, which readValue turns back
            // into a FormFieldDuration, and a bare number of seconds, which readValue would return
            // as a BigInteger.
            private void writeValue(Gson gson, JsonWriter writer, Object value, boolean wrapDuration) throws IOException {
                if (value instanceof BigInteger)
                    writer.value((BigInteger)value);
                else if (value instanceof BigDecimal)
                    writer.value((BigDecimal)value);
                else if (value instanceof Long)
                    writer.value(((Long)value).longValue());
                else if (value instanceof Double)
                    writer.value(((Double)value).doubleValue());
                else if (value instanceof Boolean)
                    writer.value(((Boolean)value).booleanValue());
                else if (value instanceof String)
                    writer.value(value.toString());
                else if (value instanceof Location) {
                    writer.beginObject();
                    Location location = (Location)value;
                    writer.name("Latitude").value(location.getLatitude());
                    writer.name("Longitude").value(location.getLongitude());
                    writer.endObject();
                }
                else if (value instanceof FormFieldBinaryData) {
                    writer.beginObject();
                    FormFieldBinaryData f = (FormFieldBinaryData)value;
                    // Id comes first because readValue identifies binary data by its first name.
                    // Only the group matching the binary data type follows, then BinaryDataType.
                    writer.name("Id").value(f.getId());
                    if (f.getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_IMAGE)
                        writer.name("Notes").value(f.getNotes());
                    else if (f.getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_AUDIO)
                        writer.name("DurationSeconds").value(f.getDurationSeconds());
                    else if (f.getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_ATTACHMENT) {
                        writer.name("FileName").value(f.getFileName());
                        writer.name("Size").value(f.getSize());
                    }
                    writer.name("BinaryDataType").value(f.getBinaryDataType());
                    writer.endObject();
                }
                else if (value instanceof FormFieldScanData) {
                    writer.beginObject();
                    FormFieldScanData f = (FormFieldScanData)value;
                    writer.name("ScanValue").value(f.getScanValue());
                    writer.endObject();
                }
                else if (value instanceof FormFieldDuration) {
                    FormFieldDuration d = (FormFieldDuration)value;
                    if (wrapDuration) {
                        writer.beginObject();
                        writer.name("DurationValue").value(d.toSeconds());
                        writer.endObject();
                    }
                    else
                        writer.value(d.toSeconds());
                }
                else if (value instanceof NfcScan) {
                    NfcScan n = (NfcScan)value;

                    writer.beginObject();
                    // TNF must come first for readValue to recognise an NFC scan.
                    writer.name("TNF").value(n.getTnf());
                    writer.name("Type").value(n.getType());
                    // Do not export ID if empty
                    if (!TextUtils.isEmpty(n.getId()))
                        writer.name("Id").value(n.getId());
                    writer.name("Payload").value(n.getPayload());
                    writer.endObject();
                }
            }

            // A single value takes precedence over the list. With fieldPrefix the names are
            // lastValue or lastValues; otherwise both use Value, and read tells them apart by
            // whether an array follows. When both are null nothing is written.
            private void writeValues(JsonWriter writer, Object value, List<Object> values, boolean fieldPrefix, boolean wrapDuration) throws IOException {
                if (value != null) {
                    writer.name(fieldPrefix ? "lastValue" : "Value");
                    writeValue(gson, writer, value, wrapDuration);
                }
                else if (values != null) {
                    writer.name(fieldPrefix ? "lastValues" : "Value");
                    writer.beginArray();
                    for (Object item : values)
                        writeValue(gson, writer, item, wrapDuration);
                    writer.endArray();
                }
            }

            @Override
            public T read(JsonReader reader) throws IOException
            {
                // A JSON null yields a null FormFieldData.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                FormFieldData formFieldData = new FormFieldData();
                String name;

                reader.beginObject();
                // Names may come in any order. Unknown ones are skipped, including the Deleted
                // flag that compact write emits.
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("Index")) {
                        // An Index is turned into a path with FieldPathUtils.buildPath and its
                        // brackets are removed, then it is parsed just like a Path.
                        String fieldPath = FieldPathUtils.buildPath(1, reader.nextInt());
                        // Strip [] characters from the path
                        fieldPath = fieldPath.replace("[", "").replace("]", "");
                        formFieldData.setPath(fieldPath);
                        // parsePath works from the path just set, so setPath must come first.
                        formFieldData.parsePath();
                    }
                    else if (name.equals("Path")) {
                        String fieldPath = reader.nextString();
                        formFieldData.setPath(fieldPath);
                        formFieldData.parsePath();
                    }
                    else if (name.equals("lastValue")) {
                        formFieldData.setLastValue(readValue(reader));
                    }
                    else if (name.equals("lastValues")) {
                        formFieldData.setLastValues(readValues(reader));
                    }
                    else if (name.equals("Value") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        // readValues gives null for an array holding a null element, and
                        // setValues takes no null.
                        List<Object> values = readValues(reader);
                        if (values != null)
                            formFieldData.setValues(values);
                    }
                    else if (name.equals("Value")) {
                        formFieldData.setValue(readValue(reader));
                    }
                    else if (name.equals("Captured")) {
                        // Captured and CapturedAt are read by whatever adapters the Gson instance
                        // has for CustomDateTime and Location.
                        formFieldData.setCaptured(gson.fromJson(reader, CustomDateTime.class));
                    }
                    else if (name.equals("CapturedAt")) {
                        formFieldData.setCapturedAt(gson.fromJson(reader, Location.class));
                    }
                    else if (name.equals("AggregateValuesCache")) {
                        formFieldData.setAggregateValuesCache(readAggregateValuesCache(reader));
                    }
                    else if (name.equals("hidden")) {
                        formFieldData.setHidden(reader.nextBoolean());
                    }
                    else
                        reader.skipValue();
                }
                reader.endObject();
                //noinspection unchecked
                return (T)formFieldData;
            }

            @Override
            public void write(JsonWriter writer, T t) throws IOException
            {
                FormFieldData formFieldData = (FormFieldData)t;
                // A null value writes nothing at all, the same as a field the checks below skip.
                if (formFieldData == null)
                    return;
                // In compact mode, hidden and read-only fields are never written. Of the rest,
                // only modified or deleted ones are.
                if (!verboseSerialization && (formFieldData.isHidden() || formFieldData.isReadOnly()))
                    return;
                boolean deleted = formFieldData.isDeleted();
                if (!formFieldData.isModified() && !deleted && !verboseSerialization)
                    return;

                writer.beginObject();
                // An empty or null path omits the Path name entirely.
                if (!TextUtils.isEmpty(formFieldData.getPath())) {
                    // When not in verbose mode, do not serialize [] characters.
                    writer.name("Path");
                    // In compact mode a path starting with '[' is cut to the text between the
                    // first '[' and the first ']', or to the end if there is no ']', so "[12]" is
                    // written as "12". Any other path, and every path in verbose mode, is written
                    // unchanged.
                    if (!verboseSerialization && formFieldData.getPath().startsWith("[")) {
                        int fromIndex = formFieldData.getPath().indexOf('[');
                        if (fromIndex == -1)
                            fromIndex = 0;
                        else
                            ++fromIndex;
                        int toIndex = formFieldData.getPath().indexOf(']');
                        if (toIndex == -1)
                            toIndex = formFieldData.getPath().length();
                        writer.value(formFieldData.getPath().substring(fromIndex, toIndex));
                    }
                    else
                        writer.value(formFieldData.getPath());
                }
                // Verbose output includes everything read understands and wraps durations so they
                // come back as FormFieldDuration. The hidden flag is added only when saveHidden is
                // set.
                if (verboseSerialization) {
                    writeValues(writer, formFieldData.getLastValue(), formFieldData.getLastValues(), true, true);
                    writeValues(writer, formFieldData.getValue(), formFieldData.getValues(), false, true);
                    writeCaptured(writer, formFieldData.getCaptured(), formFieldData.getCapturedAt());
                    writeAggregateValuesCache(writer, formFieldData.getAggregateValuesCache());
                    if (saveHidden)
                        writer.name("hidden").value(formFieldData.isHidden());
                }
                else if (deleted) {
                    // A deleted field in compact mode carries only its Path and this flag, with no
                    // values.
                    writer.name("Deleted").value(true);
                }
                else {
                    // Compact output writes only the current value, unwrapped, so a duration
                    // becomes a bare number of seconds.
                    writeValues(writer, formFieldData.getValue(), formFieldData.getValues(), false, false);
                    writeCaptured(writer, formFieldData.getCaptured(), formFieldData.getCapturedAt());
                }
                writer.endObject();
            }
        };

        return typeAdapter;
    }
}
