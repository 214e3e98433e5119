package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormFieldData extends BaseModel implements Serializable {

    private static final Logger Log = LoggerFactory.getLogger(FormFieldData.class);

    private static final long serialVersionUID = 1L;

    /**
     * -1 marks an index that does not apply. isPageOnly and isSectionField test for it.
     */
    private int pageIndex = -1;
    private int fieldIndex = -1;
    private int instanceNum = -1;
    private int sectionFieldIndex = -1;
    private int sectionFieldInstanceNum = -1;

    private boolean hidden;
    private boolean readOnly;
    private boolean label;
    private String Path;
    private Object Value = null;
    private List<Object> Values = null;

    private CustomDateTime Captured;
    private Location CapturedAt;

    private boolean dirty;
    private Object lastValue;
    private List<Object> lastValues;

    private Map<String, Object> AggregateValuesCache;  // Local cache of aggregated values for section fields

    public FormFieldData() {

    }

    public FormFieldData(int pageIndex) {
        this.pageIndex = pageIndex;
        // Path is built only after the indices are assigned, so it reflects the values passed in.
        constructPath();
    }

    public FormFieldData(int pageIndex, int fieldIndex) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        constructPath();
    }

    public FormFieldData(int pageIndex, int fieldIndex, int instanceNum) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        this.instanceNum = instanceNum;
        constructPath();
    }

    public FormFieldData(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        this.instanceNum = instanceNum;
        this.sectionFieldIndex = sectionFieldIndex;
        constructPath();
    }

    public FormFieldData(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex, int sectionFieldInstanceNum) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        this.instanceNum = instanceNum;
        this.sectionFieldIndex = sectionFieldIndex;
        this.sectionFieldInstanceNum = sectionFieldInstanceNum;
        constructPath();
    }

    //
    // CLASS-SPECIFIC
    //

    /**
     * Get a Gson instance with a conditional FormFieldData adapter.
     *
     * @return Gson instance with type adapter
     */
    public static Gson getFormFieldDataGson(final boolean compactMode) {
        final GsonBuilder builder = new GsonBuilder();
        // compactMode is handed to the adapter factory. A new Gson instance is created on every
        // call.
        builder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(compactMode));
        builder.registerTypeAdapter(CustomDateTime.class, new ISODateTimeTypeAdapter());
        return builder.create();
    }

    //
    // **************************
    // PUBLIC CLASS-SPECIFIC CODE
    // **************************
    //

    /**
     * Add a value to the collection of values. Duplicate values are also allowed.
     */
    public void addValue(Object value) {

        // Save
        if (Values == null) {
            Values = new ArrayList<Object>();
        }
        if (value instanceof Integer) {
            // Integers are stored as Long because Integer.equals(Long) is false. Without this,
            // equals, isModified and removeValue would treat 5 and 5L as different values.
            Values.add(new Long((int)value));
        }
        else if (value != null && value instanceof String && value.toString().length() == 0) {
            if (Values.size() == 0) {
                Values = null;
            }
            return;
        }
        else {
            Values.add(value);
        }
        dirty = true;

    }

    /**
     * Clean up transient information
     */
    public void clean() {

        // Path and the aggregate cache are derived data. Path can be rebuilt with constructPath,
        // and the cache refills on the next getAggregateValue.
        Path = null;
        if (AggregateValuesCache != null)
            AggregateValuesCache.clear();
        AggregateValuesCache = null;

    }

    /**
     * Clear the field and its values
     */
    public void clear() {

        Value = null;
        Values = null;
        dirty = false;

    }

    /**
     * Clear the cache of previously computed aggregated values for this field.
     */
    public void clearAggregatValuesCache() {

        if (AggregateValuesCache != null) {
            Log.debug("clearAggregatValuesCache(): Path={}", Path);
            AggregateValuesCache.clear();
        }

    }

    /**
     * Compare equality by Path, Value and Values. Hidden, readOnly, label and the last value(s)
     * are not considered.
     *
     * @return true if this FormFieldData is equal to the other form field data.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormFieldData))
            return false;

        final FormFieldData other = (FormFieldData)o;
        return Utilities.areObjectsEqual(Path, other.Path) &&
                Utilities.areObjectsEqual(Value, other.Value) &&
                Utilities.areObjectsEqual(Values, other.Values);
    }

    /**
     * Compute or return the section-wide aggregate value for the requested aggregate type.  This will
     * use the local cache if the aggregate value was previously computed and it will use the data access
     * to compute the aggregate value if not already in the cache.  Once computed it will also be cached.
     *
     * @param aggregateType  The type of aggregation to perform on all the values for this field.
     * @param sectionFormId  The section form ID the aggregation should be computed over.
     * @param sectionFieldIndex  The section field ID to compute the aggregation calculation for.
     * @param dataAccess  The data access object to use for data access.
     * @return  Aggregated value or null if the aggregation cannot happen.
     */
    public Object getAggregateValue(int aggregateType, long sectionFormId, int sectionFieldIndex, IDataAccess dataAccess) {

        Object value = null;
        // The key holds only aggregate type and section field index, e.g. type 2 and index 5 give
        // "2_5". sectionFormId is not part of it, so a cached value is returned for any form ID
        // until clearAggregatValuesCache runs. Locale.US keeps the digits ASCII.
        String formFieldCacheKey = String.format(Locale.US, "%d_%d", aggregateType, sectionFieldIndex);
        if (AggregateValuesCache != null) {
            value = AggregateValuesCache.get(formFieldCacheKey);
        } else {
            Log.debug("getAggregateValue(): Cache does not exist yet - aggType={} sfi={} key={}", aggregateType, sectionFieldIndex, formFieldCacheKey);
        }

        // Either get from cache or data access
        if (value == null) {
            value = dataAccess.getSectionFormAggregateValue(sectionFormId, pageIndex, fieldIndex, sectionFieldIndex, aggregateType);
            Log.debug("getAggregateValue(): Computed agg value - aggType={} sfi={} key={} value={}", aggregateType, sectionFieldIndex, formFieldCacheKey, value);
            // Null results are not cached, so an aggregate that yields null goes to data access on
            // every call.
            if (value != null) {
                saveAggregateValue(aggregateType, sectionFieldIndex, value);
            }
        } else {
            Log.debug("getAggregateValue(): Using cached agg value - aggType={} sfi={} key={} value={}", aggregateType, sectionFieldIndex, formFieldCacheKey, value);
        }

        return value;

    }

    /**
     * Calculate if the field is in a deleted state: modified, with value and values set to null.
     *
     * @return true is field is deleted, false otherwise
     */
    public boolean isDeleted() {
        // Requiring isModified means a field that never held a value and still holds none is not
        // reported as deleted.
        return this.isModified() && Value == null && Values == null;
    }

    /**
     * Compute whether the field had itself or any values modified beyond the snapshot.
     *
     * @return true if field had its value or values modified, false otherwise
     */
    public boolean isModified() {

        boolean isModified = false;
        // Value is compared null-safely first. Values are only checked when Value is unchanged.
        if ((lastValue == null && Value != null) || (lastValue != null && Value == null)) {
            isModified = true;
        } else if (lastValue != null && Value != null && !lastValue.equals(Value)) {
            isModified = true;
        }

        if (!isModified) {
            if ((lastValues == null && Values != null) || (lastValues != null && Values == null)) {
                isModified = true;
            } else if (lastValues != null && Values != null && !lastValues.equals(Values)) {
                isModified = true;
            }
        }

        return isModified;

    }

    /**
     * Parse path information into its fields.  Modifies the field indices accordingly to be self consistent.
     */
    public void parsePath() {

        // All five indices are overwritten from Path, so indices set earlier are replaced with the
        // ones encoded in the path.
        FieldPathUtils.PathValues path = FieldPathUtils.parsePath(Path);
        pageIndex = path.getPageIndex();
        fieldIndex = path.getFieldIndex();
        instanceNum = path.getInstanceNum();
        sectionFieldIndex = path.getSectionFieldIndex();
        sectionFieldInstanceNum = path.getSectionFieldInstanceNum();

    }

    /**
     * Remove a specific value from the field.
     *
     * @param value Value to remove from the field
     */
    public void removeValue(Object value) {

        if (Values != null) {
            // List.remove(Object) drops only the first matching element, and it matches with
            // equals. An Integer argument is turned into a Long to match what addValue stored.
            Values.remove(value instanceof Integer ? Long.valueOf((int)value) : value);
            // A list that becomes empty is collapsed to null, the same rule setValues follows.
            if (Values.size() == 0) {
                Values = null;
            }
            // Dirty is set even when the value was not in the list.
            dirty = true;
        }

    }

    /**
     * Cache the aggregate value for this field for subsequent usage.
     *
     * @param aggregateType  Aggregate type that was computed.
     * @param sectionFieldIndex  The field to aggregate values for.
     * @param aggregatedValue  The aggregated value of this field
     */
    public void saveAggregateValue(int aggregateType, int sectionFieldIndex, Object aggregatedValue) {

        // The cache is created lazily, so it stays null until the first aggregate value is saved.
        if (AggregateValuesCache == null)
            AggregateValuesCache = new HashMap<String, Object>();
        String formFieldCacheKey = String.format(Locale.US, "%d_%d", aggregateType, sectionFieldIndex);
        AggregateValuesCache.put(formFieldCacheKey, aggregatedValue);
        Log.debug("saveAggregateValue(): aggType={} sfi={} key={} value={}", aggregateType, sectionFieldIndex, formFieldCacheKey, aggregatedValue);

    }

    /**
     * Set the field value. Integer values are normalized to Long and empty strings to null.
     *
     * @param value Value to set
     */
    public void setValue(Object value) {

        // Normalize value and save
        final boolean wasNull = Value == null;
        // Same normalization as addValue, so an Integer and a Long of equal value compare equal
        // later.
        if (value instanceof Integer) {
            Value = new Long((int)value);
        }
        else if (value != null && value instanceof String && value.toString().length() == 0) {
            Value = null;
        }
        else {
            Value = value;
        }
        // wasNull is read before normalization. Setting an empty string on a field that is already
        // null therefore counts as no change.
        final boolean isNull = Value == null;

        // Optimization: no change
        if (wasNull && isNull) {
            return;
        }

        // Any non-null assignment marks the field dirty, even if the new value equals the old one.
        dirty = true;

    }

    /**
     * Set the field values. Duplicate values are also allowed.
     *
     * @param values Values to set
     */
    public void setValues(List<Object> values) {

        // values must not be null. An empty list is stored as null so that isEmpty and isDeleted
        // see no value. The caller's list is kept as is, not copied, and Integers in it are not
        // turned into Long.
        if (values.size() == 0) {
            Values = null;
        } else {
            Values = values;
        }
        dirty = true;

    }

    /**
     * Take a "snapshot" of field value or values for change tracking.
     */
    public void snapshot() {

        // Value takes precedence. Values are snapshotted only when Value is null.
        if (Value != null) {
            lastValue = cloneValue(Value);
        } else if (Values != null) {
            lastValue = null;
            lastValues = new ArrayList<Object>();
            // Each element is copied, so later changes to the Values list or its elements do not
            // alter the snapshot that isModified compares against.
            for (Object value : Values) { lastValues.add(cloneValue(value)); }
        } else {
            lastValue = null;
            lastValues = null;
        }

    }

    /**
     * Serialize to Json.
     *
     * @param compactMode true for compact mode
     * @return JSon representation of this object
     */
    public String toJson(boolean compactMode) {
        return Utilities.encodeUtf8(getFormFieldDataGson(compactMode).toJson(this, getClass()));
    }

    /**
     * Return string representation
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "Path=%s, Value=%s, Values=%s, Hidden=%s, ReadOnly=%s", Path, Value, Values, hidden, readOnly);
    }

    //
    // **************************
    // PRIVATE CODE
    // **************************
    //

    private Object cloneValue(Object obj) {

        Object cloned = null;
        if (obj instanceof Integer) {
            cloned = ((Integer)obj).intValue();
        } else if (obj instanceof Long) {
            cloned = ((Long)obj).longValue();
        } else if (obj instanceof BigInteger) {
            // BigInteger and BigDecimal are immutable, so sharing the instance is enough.
            cloned = obj;
        } else if (obj instanceof Double) {
            cloned = ((Double) obj).doubleValue();
        } else if (obj instanceof BigDecimal) {
            cloned = obj;
        } else if (obj instanceof Boolean) {
            cloned = ((Boolean)obj).booleanValue();
        } else if (obj instanceof String) {
            cloned = new String((String)obj);
        } else if (obj instanceof Location) {
            cloned = ((Location)obj).clone();
        } else if (obj instanceof FormFieldBinaryData) {
            cloned = ((FormFieldBinaryData)obj).clone();
        }

        // Types not listed above come back as null.
        return cloned;

    }

    /**
     * Construct a field path based on current indices.  This supports both paths for regular and section fields.
     */
    public void constructPath() {
        // Unset indices are passed as -1. Call this again after changing any index, because the
        // setters do not update Path.
        Path = FieldPathUtils.buildPath(pageIndex, fieldIndex, instanceNum, sectionFieldIndex, sectionFieldInstanceNum);
    }

    //
    // **************************
    // ACCESSOR CODE
    // **************************
    //


    public Map<String, Object> getAggregateValuesCache() {
        return AggregateValuesCache;
    }

    public CustomDateTime getCaptured() {
        return Captured;
    }

    public Location getCapturedAt() {
        return CapturedAt;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    public Object getLastValue() {
        return lastValue;
    }

    public List<Object> getLastValues() {
        return lastValues;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getPath() {
        return Path;
    }

    public int getSectionFieldIndex() {
        return sectionFieldIndex;
    }

    public int getSectionFieldInstanceNum() {
        return sectionFieldInstanceNum;
    }

    public Object getValue() {
        return Value;
    }

    public List<Object> getValues() {
        return Values;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isEmpty() {
        // Label fields never count as empty, whatever their values.
        return !label &&
                Value == null &&
                Values == null;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLabel() {
        return label;
    }

    public boolean isPageOnly() {
        // A page-only entry has a page index but no field index.
        return pageIndex != -1 && fieldIndex == -1;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSectionField() {
        return sectionFieldIndex != -1;
    }

    public void setAggregateValuesCache(Map<String, Object> aggregateValuesCache) {
        AggregateValuesCache = aggregateValuesCache;
    }

    public void setCaptured(CustomDateTime captured) {
        Captured = captured;
    }

    public void setCapturedAt(Location capturedAt) {
        CapturedAt = capturedAt;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setInstanceNum(int instanceNum) {
        this.instanceNum = instanceNum;
    }

    public void setLabel(boolean label) {
        this.label = label;
    }

    public void setLastValue(Object lastValue) {
        this.lastValue = lastValue;
    }

    public void setLastValues(List<Object> lastValues) {
        this.lastValues = lastValues;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPath(String path) {
        this.Path = path;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
