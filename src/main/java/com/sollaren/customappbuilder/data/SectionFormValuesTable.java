/*
 * Stores form field values in an SQLCipher table, one row per field value, keyed by header id,
 * snapshot flag, page instance, field index and field instance. Each value is held as text, and a
 * type code says how to parse it back. saveValues encodes FormFieldData values into rows with
 * replace-into, and getValues and getValuesList turn rows back into FormData pages through
 * createValue, which reverses that encoding. Live rows carry snapshot 0: createSnapshot copies
 * them with snapshot 1, restoreSnapshot puts the copy back in place of the live rows, and
 * deleteSnapshot discards it. getAggregateValue computes sum, max, min, avg or count over one
 * field's visible live values.
 */
package com.sollaren.customappbuilder.data;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionFormValuesTable extends Table
{
    private static final Logger Log = LoggerFactory.getLogger(SectionFormValuesTable.class);

    /**
     * The first five columns are all declared as primary key. A replace-into that matches all five
     * overwrites the existing row instead of adding a second one.
     */
    public static final String KEY_HEADER_ID = "header_id";
    public static final String KEY_SNAPSHOT = "snapshot";
    public static final String KEY_INSTANCE = "instance";
    public static final String KEY_FIELD_INDEX = "field_index";
    public static final String KEY_FIELD_INSTANCE = "field_instance";
    public static final String KEY_VALUE_TYPE = "value_type";
    /**
     * This is the numeric value column declared at table version 1. The constructor copies it into
     * value_text wherever value_text is null, and no other method here reads or writes it.
     */
    public static final String KEY_VALUE_DEPRICATED = "value";
    public static final String KEY_VALUE_TEXT = "value_text";
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_READ_ONLY = "read_only";

    /**
     * These are the codes stored in value_type. saveValues writes every code except
     * VALUE_TYPE_TEXT. createValue reads a TEXT row through its fallback branch, which returns the
     * text unchanged.
     */
    public static final int VALUE_TYPE_INTEGER = 0;
    public static final int VALUE_TYPE_DOUBLE = 1;
    public static final int VALUE_TYPE_TEXT = 2;
    public static final int VALUE_TYPE_FORM_FIELD_DATA = 3;
    public static final int VALUE_TYPE_LABEL = 4;
    public static final int VALUE_TYPE_TEXT2 = 5;
    public static final int VALUE_TYPE_DURATION = 6;

    /**
     * TEXT2 rows store text behind this one-character prefix, and createValue strips it with
     * substring(1). For example, "abc" is stored as "xabc" and read back as "abc".
     */
    private static final String TEXT_VALUE_TYPE_PREFIX = "x";

    public static final String TABLE_NAME = "section_form_values";
    private static final int TABLE_VERSION = 3;
    /**
     * This definition and TABLE_VERSION are handed to Table.open by open(). saveValues leaves
     * snapshot out of its insert, so new rows take that column's default, which the reads and
     * deletes here treat as 0 for live data.
     */
    private TableRow[] tableDef = new TableRow[] {
            new TableRow(1, KEY_HEADER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_SNAPSHOT, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE, 0),
            new TableRow(1, KEY_INSTANCE, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_FIELD_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_FIELD_INSTANCE, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_VALUE_TYPE, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_VALUE_DEPRICATED, TableRow.DbType.NUMERIC, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_HIDDEN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(2, KEY_VALUE_TEXT, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_READ_ONLY, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0)
    };

    /**
     * open() has to run first so the table exists before the index and the migration update touch
     * it.
     */
    public SectionFormValuesTable(Database database) {
        super(database);
        open();

        // Create the insert/update index
        String sql = String.format(Locale.US, "create index if not exists %s on %s(%s,%s,%s)", "header_field_index", TABLE_NAME, KEY_HEADER_ID, KEY_SNAPSHOT, KEY_FIELD_INDEX);
        // The index covers header_id, snapshot and field_index, which are the columns filtered by
        // getAggregateValue, getValuesList and fixDurationFields. Because of "if not exists",
        // later constructions leave it alone.
        database.get().execSQL(sql);

        // Fix the old values
        sql = String.format(Locale.US, "update %s set %s=%s where %s is null and %s is not null", TABLE_NAME, KEY_VALUE_TEXT, KEY_VALUE_DEPRICATED, KEY_VALUE_TEXT, KEY_VALUE_DEPRICATED);
        // This runs on every construction but only touches rows whose value_text is still null, so
        // repeating it changes nothing. Afterwards createValue can read value_text alone.
        database.get().execSQL(sql);
    }

    /**
     * Copies each row of the listed headers into a new row with snapshot forced to 1, carrying
     * every column except the deprecated value. headerIdsCsv is spliced into the SQL as-is, so it
     * must be a comma-separated id list such as "4,7".
     */
    public void createSnapshot(String headerIdsCsv) {
        String sql = String.format(Locale.US, "insert into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s) select %s,1,%s,%s,%s,%s,%s,%s,%s from %s where %s in (%s)", TABLE_NAME, KEY_HEADER_ID, KEY_SNAPSHOT, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_HIDDEN, KEY_VALUE_TEXT, KEY_READ_ONLY,
                KEY_HEADER_ID, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_HIDDEN, KEY_VALUE_TEXT, KEY_READ_ONLY, TABLE_NAME, KEY_HEADER_ID, headerIdsCsv);
        database.get().execSQL(sql);
    }

    /**
     * Only live rows (snapshot 0) are removed, so an existing snapshot copy survives and
     * restoreSnapshot can still bring it back.
     */
    public void deleteHeaderValues(long headerId) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=0", TABLE_NAME, KEY_HEADER_ID, headerId, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    public void deleteHeaderValuesByCsv(String headerIdsCsv) {
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s=0", TABLE_NAME, KEY_HEADER_ID, headerIdsCsv, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    /**
     * Deletes the live rows of one page instance. resequenceInstanceValues with the same instance
     * then closes the gap this leaves.
     */
    public void deleteInstanceValues(long headerId, int instance) {
        String sql = String.format(Locale.US, "delete from %s %s", TABLE_NAME, getInstanceWhere(headerId, instance));
        database.get().execSQL(sql);
    }

    /**
     * Discards the snapshot copy and leaves the live rows as they are.
     */
    public void deleteSnapshot(String headerIdsCsv) {
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s=1", TABLE_NAME, KEY_HEADER_ID, headerIdsCsv, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    /**
     * Retypes every row of the given field indexes to DURATION for this header, in both live and
     * snapshot rows and across all instances. Rows already typed DURATION are skipped. Only
     * value_type changes; value_text is later parsed by FormFieldDuration.fromSecondsStr. The CSV
     * is returned so callers such as getValuesList can reuse it.
     */
    public String fixDurationFields(long headerId, List<Integer> fieldIndexes) {
        String fieldIndexesCsv = idsToCsv(fieldIndexes);

        // Update the tricksy duration fields
        String sql = String.format(Locale.US, "update %s set %s=%d where %s=%d and %s in (%s) and %s<>%d",
                TABLE_NAME, KEY_VALUE_TYPE, SectionFormValuesTable.VALUE_TYPE_DURATION,
                KEY_HEADER_ID, headerId,
                KEY_FIELD_INDEX, fieldIndexesCsv,
                KEY_VALUE_TYPE, SectionFormValuesTable.VALUE_TYPE_DURATION);
        database.get().execSQL(sql);

        // Still need the field index values
        return fieldIndexesCsv;
    }

    /**
     * Selects the live, non-hidden rows of one field across all page instances, which is the set
     * that getAggregateValue aggregates over.
     */
    private String getAggFieldWhere(long headerId, int fieldIndex) {
        return String.format(Locale.US, "where %s=%d and %s=0 and %s=%d and %s=0", KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_FIELD_INDEX, fieldIndex, KEY_HIDDEN);
    }

    /**
     * getAggregateTypeName maps these codes to SQL function names. Any other code gives an empty
     * name.
     */
    public static final int AGGREGATE_TYPE_SUM = 0;
    public static final int AGGREGATE_TYPE_MAX = 1;
    public static final int AGGREGATE_TYPE_MIN = 2;
    public static final int AGGREGATE_TYPE_AVG = 3;
    public static final int AGGREGATE_TYPE_COUNT = 4;

    private String getAggregateTypeName(int type) {
        String aggregateTypeName = "";
        switch (type) {
            case AGGREGATE_TYPE_SUM:
                aggregateTypeName = "sum";
                break;
            case AGGREGATE_TYPE_MAX:
                aggregateTypeName = "max";
                break;
            case AGGREGATE_TYPE_MIN:
                aggregateTypeName = "min";
                break;
            case AGGREGATE_TYPE_AVG:
                aggregateTypeName = "avg";
                break;
            case AGGREGATE_TYPE_COUNT:
                aggregateTypeName = "count";
                break;
            default:
                break;
        }

        return aggregateTypeName;
    }

    /**
     * Drops everything from the first '.' without rounding, so "12.00000" becomes "12". It is only
     * called when the fraction is all zeros.
     */
    private String trimDecimal(String value) {
        int index = value.indexOf('.');
        if (index != -1) {
            value = value.substring(0, index);
        }
        return value;
    }

    /**
     * The query returns the aggregate twice, once formatted as an integer and once with five
     * decimals, plus the average of value_type as the field's type code. The "%%" in String.format
     * becomes a literal "%" for SQLite's printf. The value stays null when the type code is text,
     * label or JSON and the aggregate is not count.
     */
    public Object getAggregateValue(long headerId, int fieldIndex, int aggType) {
        String aggregateTypeName = getAggregateTypeName(aggType);
        String sql = String.format(Locale.US, "select printf(\"%%d\",%s(CAST(%s as NUMERIC))),printf(\"%%.5f\",%s(CAST(%s AS NUMERIC))),avg(%s) from %s %s", aggregateTypeName, KEY_VALUE_TEXT, aggregateTypeName, KEY_VALUE_TEXT, KEY_VALUE_TYPE, TABLE_NAME, getAggFieldWhere(headerId, fieldIndex));
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        Object value = null;
        if (cursor != null) {
            try {
                String intValue = cursor.getString(0);
                String decValue = cursor.getString(1);
                int fieldType = cursor.getInt(2);
                // Count always yields a whole number whatever the field type, and integer and
                // duration fields also aggregate to whole numbers.
                if (fieldType == VALUE_TYPE_INTEGER || aggType == AGGREGATE_TYPE_COUNT || fieldType == VALUE_TYPE_DURATION) {
                    if (aggType == AGGREGATE_TYPE_AVG) {
                        // The average is rounded from the five-decimal column instead of the
                        // integer one. For example, integer values 3 and 4 give "3.50000", which
                        // rounds HALF_UP to 4.
                        intValue = new BigDecimal(decValue).setScale(0, RoundingMode.HALF_UP).toPlainString();
                    }
                    if (fieldType == VALUE_TYPE_INTEGER || aggType == AGGREGATE_TYPE_COUNT) {
                        value = new BigInteger(intValue);
                    }
                    else {
                        value = FormFieldDuration.fromSecondsStr(intValue);
                    }
                }
                else if (fieldType == VALUE_TYPE_DOUBLE) {
                    // For a double field, a sum of 1.25 and 2.75 gives "4.00000" and is returned
                    // as BigInteger 4. A result of "4.10000" stays a BigDecimal with its trailing
                    // zeros.
                    if (decValue.endsWith(".00000")) {
                        decValue = trimDecimal(decValue);
                        value = new BigInteger(decValue);
                    }
                    else {
                        value = new BigDecimal(decValue);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * The cursor's columns 0 to 5 must be field_index, field_instance, value_type, value_text,
     * hidden and read_only. Both getValues and getValuesList select them first in that order, and
     * the seventh column in getValuesList is ignored here. A null return tells callers to skip the
     * row.
     */
    private FormFieldData createValue(Cursor cursor, long headerId, long instance) {
        FormFieldData value = null;
        int valueType = cursor.getInt(2);
        // For every type except JSON, the object is built here with page index 1 and the key
        // columns. A JSON value gets its object from the text instead.
        if (valueType != VALUE_TYPE_FORM_FIELD_DATA) {
            value = new FormFieldData();
            value.setPageIndex(1);
            value.setFieldIndex(cursor.getInt(0));
            value.setInstanceNum(cursor.getInt(1));
        }

        // Label rows are saved with null text, so they are recognised before value_text is
        // checked.
        if (valueType == VALUE_TYPE_LABEL) {
            value.setLabel(true);
        }
        else {
            String valueText = cursor.getString(3);
            if (valueText != null) {
                if (valueType == VALUE_TYPE_INTEGER) {
                    value.setValue(new BigInteger(valueText));
                } else if (valueType == VALUE_TYPE_DOUBLE) {
                    value.setValue(new BigDecimal(valueText));
                } else if (valueType == VALUE_TYPE_FORM_FIELD_DATA) {
                    // The deserialized object's page, field and instance are overwritten from the
                    // row's key columns, so the stored key wins over whatever the JSON held.
                    value = BaseModel.fromJson(valueText, FormFieldData.class);
                    value.setPageIndex(1);
                    value.setFieldIndex(cursor.getInt(0));
                    value.setInstanceNum(cursor.getInt(1));
                } else if (valueType == VALUE_TYPE_TEXT2) {
                    value.setValue(valueText.substring(1));
                } else if (valueType == VALUE_TYPE_DURATION) {
                    value.setValue(FormFieldDuration.fromSecondsStr(valueText));
                } else {
                    value.setValue(valueText);
                }
            }
            else {
                // A non-label row with null text is logged and dropped instead of being returned
                // without a value.
                Log.error("getValues(): Value is null: headerId: {} pageIndex: {} fieldIndex: {} instance: {}", headerId, value.getPageIndex(), value.getFieldIndex(), instance);
                value = null;
            }
        }

        if (value != null) {
            value.setHidden(cursor.getInt(4) == 1);
            value.setReadOnly(cursor.getInt(5) == 1);
            // The path is built last, after page, field and instance indexes have been set.
            value.constructPath();
        }

        return value;
    }

    /**
     * Matches the live rows of one page instance. It is shared by getValues and
     * deleteInstanceValues.
     */
    private String getInstanceWhere(long headerId, int instance) {
        return String.format(Locale.US, "where %s=%d and %s=0 and %s=%d", KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_INSTANCE, instance);
    }

    public FormData getValues(long headerId, int instance) {
        String sql = String.format(Locale.US, "select %s,%s,%s,%s,%s,%s from %s %s", KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY, TABLE_NAME, getInstanceWhere(headerId, instance));
        FormData values = new FormData();

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                // The current row is read before the first moveToNext, so this relies on
                // checkCursor returning a cursor already positioned on its first row.
                do {
                    // Create the value
                    FormFieldData value = createValue(cursor, headerId, instance);
                    if (value != null) {
                        values.getFieldValues().add(value);
                    }
                }
                while(cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return values;
    }

    /**
     * Builds one FormData per page instance, with rows ordered by instance and then by rowid,
     * which keeps insertion order within a page. Missing instances become empty pages. For
     * example, rows in instances 1, 1 and 3 with expectedInstances 4 give page 1 with two values,
     * an empty page 2, page 3 with one value, and a padded empty page 4.
     */
    public List<FormData> getValuesList(long headerId, String fieldIndexesCsv, int expectedInstances) {
        String sql = String.format(Locale.US, "select %s,%s,%s,%s,%s,%s,%s from %s where %s=%d and %s=0 and %s in (%s) order by %s,%s",
                KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY, KEY_INSTANCE,
                TABLE_NAME,
                KEY_HEADER_ID, headerId,
                KEY_SNAPSHOT,
                KEY_FIELD_INDEX, fieldIndexesCsv,
                KEY_INSTANCE, "rowid");
        List<FormData> valuesList = new ArrayList<>();

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        // Always start on page 1 (instance 1)
        int lastInstance = 1;
        if (cursor != null) {
            try {
                // This is seeded from the first row so that the first row is not treated as an
                // instance change.
                int previousInstance = cursor.getInt(6);
                FormData values = new FormData();
                do {
                    // Has instance number changed? NOTE: It should be incrementing by one
                    int instance = cursor.getInt(6);
                    if (instance != previousInstance) {
                        // Add existing to list
                        valuesList.add(values);
                        lastInstance++;

                        // Create next page data object
                        values = new FormData();
                    }

                    // This covers a gap. If the first row is instance 2, an empty page 1 is added
                    // before the row is placed in the page for instance 2.
                    if (instance != lastInstance) {
                        // Looks like there are no values for some pages
                        while (lastInstance < instance) {
                            valuesList.add(values);
                            lastInstance++;

                            // Create next page data object
                            values = new FormData();
                        }
                        lastInstance = instance;
                    }

                    // Create the field item
                    FormFieldData value = createValue(cursor, headerId, instance);
                    if (value != null) {
                        values.getFieldValues().add(value);
                    }
                    previousInstance = instance;
                }
                while(cursor.moveToNext());

                // Add the last item to list
                valuesList.add(values);
            } finally {
                cursor.close();
            }
        }

        // Pads the list up to expectedInstances but never shortens it, so a list that is already
        // longer is returned as is.
        while (valuesList.size() < expectedInstances) {
            valuesList.add(new FormData());
        }

        return valuesList;
    }

    /**
     * Shifts live rows above the removed instance down by one. For example, after instance 2 of 4
     * is deleted, instances 3 and 4 become 2 and 3. Snapshot rows keep their numbers.
     */
    public void resequenceInstanceValues(long headerId, int instance) {
        String sql = String.format(Locale.US, "update %s set %s=%s-1 where %s=%d and %s=0 and %s>%d", TABLE_NAME, KEY_INSTANCE, KEY_INSTANCE, KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_INSTANCE, instance);
        database.get().execSQL(sql);
    }

    /**
     * The live rows must be deleted before the copy is promoted to snapshot 0. Otherwise promoted
     * rows would collide with live rows on the primary key. If no snapshot exists, the headers
     * simply end up with no rows.
     */
    public void restoreSnapshot(String headerIdsCsv) {
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s=0", TABLE_NAME, KEY_HEADER_ID, headerIdsCsv, KEY_SNAPSHOT);
        database.get().execSQL(sql);
        sql = String.format(Locale.US, "update %s set %s=0 where %s in (%s)", TABLE_NAME, KEY_SNAPSHOT, KEY_HEADER_ID, headerIdsCsv);
        database.get().execSQL(sql);
    }

    /**
     * A null FormData is ignored. Page-only and empty values are skipped, and a value with neither
     * a single value nor a values collection is logged and skipped.
     */
    public void saveValues(long headerId, int instance, FormData values) {
        if (values != null) {
            String sql = String.format(Locale.US, "replace into %s (%s,%s,%s,%s,%s,%s,%s,%s) values (?,?,?,?,?,?,?,?)",
                    TABLE_NAME,
                    KEY_HEADER_ID, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY
            );
            SQLiteStatement statement = database.get().compileStatement(sql);

            try {
                for (FormFieldData value : values.getFieldValues()) {
                    if (!value.isPageOnly() && !value.isEmpty()) {
                        statement.bindLong(1, headerId);
                        statement.bindLong(2, instance);
                        statement.bindLong(3, value.getFieldIndex());
                        statement.bindLong(4, value.getInstanceNum());
                        if (value.isLabel()) {
                            statement.bindLong(5, VALUE_TYPE_LABEL);
                            statement.bindNull(6);
                        } else {
                            if (value.getValue() != null) {
                                Object valueObj = value.getValue();
                                // The Java type of the value picks the type code, and the order of
                                // checks matters. Anything not recognised here is serialized as
                                // JSON with the FORM_FIELD_DATA code.
                                if (valueObj instanceof BigInteger) {
                                    statement.bindLong(5, VALUE_TYPE_INTEGER);
                                    statement.bindString(6, valueObj.toString());
                                } else if (valueObj instanceof BigDecimal) {
                                    statement.bindLong(5, VALUE_TYPE_DOUBLE);
                                    statement.bindString(6, valueObj.toString());
                                } else if (valueObj instanceof String) {
                                    statement.bindLong(5, VALUE_TYPE_TEXT2);
                                    statement.bindString(6, TEXT_VALUE_TYPE_PREFIX + valueObj.toString());
                                } else if (valueObj instanceof FormFieldDuration) {
                                    statement.bindLong(5, VALUE_TYPE_DURATION);
                                    statement.bindString(6, ((FormFieldDuration)valueObj).toSecondsStr());
                                }
                                else {
                                    statement.bindLong(5, VALUE_TYPE_FORM_FIELD_DATA);
                                    // The path is captured before clean() and set back after
                                    // toJson, so the in-memory value keeps its path whatever
                                    // clean() does to it.
                                    String path = String.valueOf(value.getPath());
                                    value.clean();
                                    String valueText = value.toJson(true);
                                    value.setPath(path);
                                    statement.bindString(6, valueText);
                                }
                            } else if (value.getValues() != null) {
                                statement.bindLong(5, VALUE_TYPE_FORM_FIELD_DATA);
                                String path = String.valueOf(value.getPath());
                                value.clean();
                                String valueText = value.toJson(true);
                                value.setPath(path);
                                statement.bindString(6, valueText);
                            } else {
                                Log.error("saveValues(): Value/Values are null: headerId: {} pageIndex: {} fieldIndex: {} instance: {}", headerId, value.getPageIndex(), value.getFieldIndex(), instance);
                                continue;
                            }
                        }

                        // hidden and read_only are non-nullable, so they are always bound as 0 or
                        // 1.
                        statement.bindLong(7, value.isHidden() ? 1 : 0);
                        statement.bindLong(8, value.isReadOnly() ? 1 : 0);

                        statement.executeInsert();
                        // Clears this row's parameters before the compiled statement is reused for
                        // the next value.
                        statement.clearBindings();
                    }
                }
            } finally {
                // The statement is closed even when an insert throws.
                statement.close();
            }
        }
    }

    /**
     * Passes the table name, version and column definition to Table.open. The constructor calls
     * this before any other SQL runs.
     */
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
