/*
 * Stores order definitions as rows holding a caption (the type column), a version, an engine
 * version, and form, status and client custom field data as JSON text. SQLite's implicit rowid
 * serves as the order definition id returned to callers. saveOrderDefinition inserts a row or,
 * when the insert hits a constraint, updates the existing row for the same caption and version.
 * The getters read one JSON column, or whole Orders, by rowid. The column list carries schema
 * versions and is opened through the base Table from the constructor.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteConstraintException;

// Store order definitions, including forms
public class OrderDefinitionsTable extends Table {
    public static final String TABLE_NAME = "order_definitions";
    private static final int TABLE_VERSION = 3;
    // Table columns
    public static final String KEY_TYPE = "type";
    public static final String KEY_VERSION = "version";
    public static final String KEY_ENGINE_VERSION = "engine_version";
    public static final String _KEY_FORM_DEFINITION = "form_definition";
    public static final String KEY_FORM = "form";
    public static final String KEY_STATUS_DEFINITIONS = "status_definitions";
    public static final String KEY_CLIENT_CUSTOM_FIELDS_DEFINITION = "client_custom_fields_definition";

    /**
     * Both type and version are declared as text primary key columns, which makes a repeated
     * caption and version pair the constraint case handled in saveOrderDefinition. form_definition
     * is flagged Delete.TRUE, and no code here reads or writes it; the form lives in the v2 form
     * column.
     */
    private TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_TYPE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_ENGINE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, _KEY_FORM_DEFINITION, TableRow.Delete.TRUE),
            new TableRow(1, KEY_STATUS_DEFINITIONS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            // v2
            new TableRow(2, KEY_FORM, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            // v3
            new TableRow(3, KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
    };

    public OrderDefinitionsTable(Database database) {
        super(database);
        open();
    }

    /**
     * The id comes from a column named rowid with -1 as the fallback. A select * does not return
     * rowid for a table whose key is text, so queries that feed createOrder must name rowid
     * explicitly.
     */
    private Order createOrder(Cursor cursor) {
        Order order = new Order();
        order.setOrderDefinitionId(getLong(cursor, "rowid", -1L));
        order.setCaption(getString(cursor, KEY_TYPE, ""));
        order.setVersion(getString(cursor, KEY_VERSION, ""));
        order.setEngineVersion(getInt(cursor, KEY_ENGINE_VERSION, -1));

        String formJson = getString(cursor, KEY_FORM, "");
        if (!TextUtils.isEmpty(formJson))
            order.setForm(BaseModel.fromJson(formJson, Form.class));

        String statusDefinitionsJson = getString(cursor, KEY_STATUS_DEFINITIONS, "");
        if (!TextUtils.isEmpty(statusDefinitionsJson)) {
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove statuses on
            // it.
            OrderStatus[] orderStatuses = BaseModel.getGson().fromJson(statusDefinitionsJson, OrderStatus[].class);
            order.setStatusDefinitions(Arrays.asList(orderStatuses));
        }

        return order;
    }

    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long orderDefinitionId) {
        String query = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, TABLE_NAME, "rowid", orderDefinitionId);
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        ClientCustomFieldsDefinition definition = null;

        if (cursor != null) {
            try {
                // A null column falls back to "", which is handed to fromJson unchanged.
                String json = getString(cursor, KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, "");
                definition = BaseModel.fromJson(json, ClientCustomFieldsDefinition.class);
            } finally {
                cursor.close();
            }
        }

        return definition;
    }

    public long getOrderDefinitionId(String caption, String version) {
        String query = String.format(Locale.US, "select %s from %s where %s=? and %s=?",
                "rowid", TABLE_NAME, KEY_TYPE, KEY_VERSION);
        Cursor cursor = checkCursor(database.get().rawQuery(query, new String[]{caption, version}));
        // Stays -1 when no row has this caption and version pair. Both values are bound as
        // arguments rather than formatted into the SQL.
        long orderDefinitionId = -1;

        if (cursor != null) {
            try {
                orderDefinitionId = getLong(cursor, "rowid", -1L);
            } finally {
                cursor.close();
            }
        }

        return orderDefinitionId;
    }

    public List<Order> getOrderDefinitions(List<Long> orderDefinitionIds, boolean includeAll) {
        // "rowid, " is prefixed in both branches because * alone omits rowid, as createOrder needs
        // it. Rows come back in the database's order, not in the order of the given ids.
        String select = "rowid, " + (includeAll ? "*" : getColumnNames(tableDef, new String[]{KEY_FORM, KEY_STATUS_DEFINITIONS}));
        String csv = idsToCsv(orderDefinitionIds);
        String query = String.format(Locale.US, "select %s from %s where %s in (%s)",
                select, TABLE_NAME, "rowid", csv);
        List<Order> orders = new ArrayList<>();
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));

        if (cursor != null) {
            try {
                do {
                    Order order = createOrder(cursor);
                    orders.add(order);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return orders;
    }

    public Form getOrderForm(long orderDefinitionId) {
        String query = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_FORM, TABLE_NAME, "rowid", orderDefinitionId);
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        Form form = null;

        if (cursor != null) {
            try {
                String json = getString(cursor, KEY_FORM, "");
                form = BaseModel.fromJson(json, Form.class);
            } finally {
                cursor.close();
            }
        }

        return form;
    }

    public List<OrderStatus> getOrderStatusList(long orderDefinitionId) {
        String query = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_STATUS_DEFINITIONS, TABLE_NAME, "rowid", orderDefinitionId);
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        List<OrderStatus> statusList;

        if (cursor != null) {
            try {
                String json = getString(cursor, KEY_STATUS_DEFINITIONS, "");
                // Returns from inside try, so the finally block closes the cursor before the list
                // reaches the caller. A null cursor gives null rather than an empty list.
                statusList = Arrays.asList(BaseModel.getGson().fromJson(json, OrderStatus[].class));
                return statusList;
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Example: the first save of caption "A", version "1" inserts a row and returns its new rowid.
     * A second save of the same pair throws SQLiteConstraintException, and the catch then updates
     * that row instead. Type, version and engine version are dropped from the update, so the
     * engine version from the first save is kept.
     */
    public long saveOrderDefinition(Order order, ClientCustomFieldsDefinition customFieldsDefinition) {
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, order.getCaption());
        values.put(KEY_VERSION, order.getVersion());
        values.put(KEY_ENGINE_VERSION, order.getEngineVersion());

        if (order.getForm() != null)
            values.put(KEY_FORM, order.getForm().toJson());

        if (order.getStatusDefinitions() != null)
            values.put(KEY_STATUS_DEFINITIONS, BaseModel.getGson().toJson(order.getStatusDefinitions(), order.getStatusDefinitions().getClass()));
        else
            values.put(KEY_STATUS_DEFINITIONS, "[]");

        if (customFieldsDefinition != null)
            values.put(KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, BaseModel.getGson().toJson(customFieldsDefinition, ClientCustomFieldsDefinition.class));

        try {
            long orderDefinitionId = database.get().insertOrThrow(TABLE_NAME, null, values);
            return orderDefinitionId;
        } catch (SQLiteConstraintException e) {
            long orderDefinitionId = getOrderDefinitionId(order.getCaption(), order.getVersion());
            values.remove(KEY_TYPE);
            values.remove(KEY_VERSION);
            values.remove(KEY_ENGINE_VERSION);
            // On update, a null status list or a null form leaves the stored value in place. A
            // missing custom fields definition, by contrast, overwrites the column with "".
            if (order.getStatusDefinitions() == null)
                values.remove(KEY_STATUS_DEFINITIONS);

            if (!values.containsKey(KEY_CLIENT_CUSTOM_FIELDS_DEFINITION))
                values.put(KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, "");

            database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d",
                    "rowid", orderDefinitionId), null);
            return orderDefinitionId;
        }
    }

    @Override
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

}
