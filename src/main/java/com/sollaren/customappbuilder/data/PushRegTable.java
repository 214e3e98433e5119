/*
 * Keeps a queue of push registration records, one row per request, keyed by an auto-assigned _id
 * and tagged with a user id, an integer state and a millisecond timestamp. submitPushReg adds a
 * bare row. getNext picks the oldest row by _id in (or not in) a given state, optionally only if
 * it is older than a timeout. The updateRegId and updateRegState variants then move rows between
 * states by id, by user or by current state, and every lookup builds a PushRegItem from a full
 * "select *" row.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;

import java.util.Locale;

import net.sqlcipher.Cursor;

public class PushRegTable extends Table {
    public static final String TABLE_NAME = "push";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_REG_ID = "reg_id";
    public static final String KEY_STATE = "state";
    public static final String KEY_REQUEST = "request";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String _KEY_REG_TYPE = "reg_type"; // removed column, kept so upgrades can drop it
    private static final int TABLE_VERSION = 2;
    private TableRow[] tableDef;

    public PushRegTable(Database db) {
        super(db);

        tableDef = new TableRow[] {
                new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_USER_ID, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_REG_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
                new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_STATE, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_REQUEST, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
                new TableRow(2, _KEY_REG_TYPE, TableRow.Delete.TRUE)
        };
        open();
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    public PushRegItem getById(long id) {
        String sql = String.format(Locale.US, "select * from %s where %s=%d",
                TABLE_NAME, "_id", id);

        return getItemBySql(sql);
    }

    public PushRegItem getByUserId(String userId, int state, boolean notState) {
        // notState flips the match so callers can ask for rows in any state except the given one.
        String op = notState ? "!=" : "=";
        // Escape quotes so the user id can't break out of the literal
        String safeUserId = userId == null ? null : userId.replace("'", "''");
        String sql = String.format(Locale.US, "select * from %s where %s='%s' and %s%s%d",
                TABLE_NAME, KEY_USER_ID, safeUserId, KEY_STATE, op, state);

        return getItemBySql(sql);
    }

    public PushRegItem getNext(int state, boolean notState, int timeoutSeconds) {
        String op = notState ? "!=" : "=";
        String sql;
        // A timeout of 0 skips the age test entirely. Otherwise, with 30 seconds the row must
        // satisfy now - timestamp > 30000, so a row stamped 45000 ms ago qualifies and one stamped
        // 10000 ms ago does not.
        if(timeoutSeconds == 0) {
            sql = String.format(Locale.US, "select * from %s where %s%s%d order by %s asc limit 1",
                    TABLE_NAME, KEY_STATE, op, state, "_id");
        } else {
            long now = System.currentTimeMillis();
            // The age is worked out in long milliseconds. The oldest matching row by _id is
            // returned.
            sql = String.format(Locale.US, "select * from %s where %s%s%d and %d-%s>%d order by %s asc limit 1",
                    TABLE_NAME, KEY_STATE, op, state, now, KEY_TIMESTAMP, timeoutSeconds*1000L, "_id");
        }

        return getItemBySql(sql);
    }

    public void submitPushReg(String userId, long timestamp, int state) {
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, userId);
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_STATE, state);

        // Only user, timestamp and state are set, so reg_id and request stay NULL until
        // updateRegId fills them.
        database.get().insert(TABLE_NAME, null, values);
    }

    public void updateRegId(long id, String regId, long timestamp, int state, PushRegRequest request) {
        ContentValues values = new ContentValues();
        values.put(KEY_REG_ID, regId);
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_STATE, state);
        // request must not be null, since toJson is called on it directly.
        values.put(KEY_REQUEST, request.toJson());

        String where = String.format(Locale.US, "%s=%d", "_id", id);
        database.get().update(TABLE_NAME, values, where, null);
    }

    public void updateRegState(String userId, long timestamp, int state) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_STATE, state);

        // Escape quotes so the user id can't break out of the literal
        String safeUserId = userId == null ? null : userId.replace("'", "''");
        // Updates every row held for that user, not just one.
        String where = String.format(Locale.US, "%s='%s'", KEY_USER_ID, safeUserId);
        database.get().update(TABLE_NAME, values, where, null);
    }

    public void updateRegState(long id, long timestamp, int state) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_STATE, state);

        String where = String.format(Locale.US, "%s=%d", "_id", id);
        database.get().update(TABLE_NAME, values, where, null);
    }

    public void updateRegState(long timestamp, int whereState, int state) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_STATE, state);

        // Bulk transition: every row currently in whereState moves to state and gets the same
        // timestamp.
        String where = String.format(Locale.US, "%s=%d", KEY_STATE, whereState);
        database.get().update(TABLE_NAME, values, where, null);
    }

    public void deleteReg(long id) {

        String string = String.format(Locale.US, "delete from %s where %s=%d",
                TABLE_NAME, "_id", id);

        database.get().execSQL(string);
    }

    //region Private helper methods
    private PushRegItem getItemBySql(String sql) {
        PushRegItem regItem = null;
        // Only the first matching row is turned into an item; null comes back when checkCursor
        // gives no cursor.
        Cursor c = checkCursor(database.get().rawQuery(sql, null));
        if(c != null) {
            try {
                regItem = createPushRegistration(c);
            } finally {
                c.close();
            }
        }

        return regItem;
    }

    private PushRegItem createPushRegistration(Cursor c) {
        PushRegItem item = new PushRegItem();
        // Columns are looked up by name, so the query must select all of them; the "select *"
        // queries above all do.
        item.setId(c.getLong(c.getColumnIndex("_id")));
        item.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
        item.setRegId(c.getString(c.getColumnIndex(KEY_REG_ID)));
        // Wraps the stored epoch milliseconds as a date.
        item.setTimestamp(new CustomDateTime(c.getLong(c.getColumnIndex(KEY_TIMESTAMP))));
        item.setState(c.getInt(c.getColumnIndex(KEY_STATE)));
        String sRequest = c.getString(c.getColumnIndex(KEY_REQUEST));
        PushRegRequest request = BaseModel.fromJson(sRequest, PushRegRequest.class);
        item.setRequest(request);

        return item;
    }
    //endregion
}
