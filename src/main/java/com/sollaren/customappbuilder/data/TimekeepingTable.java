/*
 * Stores timekeeping events for a session in one encrypted SQLite table and maps its rows to and
 * from TimekeepingEvent objects. The constructor opens the table, then builds the index that
 * eventExists searches by. Rows are inserted by addEvent, and later rows are changed in place: by
 * row id for duration and ids, or by transport entity id for location and status. Every read goes
 * through checkCursor and then createTimekeepingEvent, and some queries leave out the two large
 * form columns. purgeSubmissionHistory trims old rows by row id.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Position;
import com.sollaren.customappbuilder.models.TimekeepingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class TimekeepingTable extends Table {
    public static final String TABLE_NAME = "timekeeping";

    /**
     * Passed to the superclass in open together with tableDef; the highest version number used in
     * tableDef equals this value.
     */
    private static final int TABLE_VERSION = 4;

    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_MODULE_VERSION = "module_version";
    public static final String KEY_STATUS_ID = "status_id";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_ROOT = "root";
    public static final String KEY_PAID = "paid";
    public static final String KEY_START = "start";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_ERROR = "status_error";
    public static final String KEY_SESSION_CLOSED = "session_closed";
    public static final String KEY_STATUS_TIMESTAMP = "status_timestamp";
    public static final String KEY_FORM_DATA = "form_data";
    public static final String KEY_HAS_FORM_DATA = "has_form_data";
    public static final String KEY_FORM_PREVIEW = "form_preview";
    public static final String KEY_HAS_FORM_PREVIEW = "has_form_preview";
    public static final String KEY_SUBMITTED_STATUS_ID = "submitted_status_id";
    public static final String KEY_TRANSPORT_ENTITY_ID = "transport_entity_id";

    /**
     * The leading number on each row is a table version, from 1 to TABLE_VERSION. A trailing 0
     * gives a NOT NULL column its default, so a row inserted without that key reads back as 0
     * (false, or a legacy submitted status id).
     */
    private static TableRow[] tableDef = new TableRow[]{
            new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_MODULE_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_STATUS_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_SESSION_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_ROOT, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_PAID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_START, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_DURATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_LOCATION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_SESSION_CLOSED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(2, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_HAS_FORM_DATA, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(3, KEY_FORM_PREVIEW, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_HAS_FORM_PREVIEW, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(4, KEY_SUBMITTED_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
            new TableRow(4, KEY_TRANSPORT_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0)
    };

    public TimekeepingTable(Database db) {
        super(db);
        // open runs before the index is created, because SQLite cannot index a table that does not
        // exist yet.
        open();

        // The column order (session, submitted status id, start) matches the equality filters in
        // eventExists. The session id prefix also serves getEventsBySessionId.
        String createIndex =
                String.format(Locale.US,
                        "create index if not exists sessionid_submittedstatusid_start on %s(%s,%s,%s)",
                        TABLE_NAME,
                        KEY_SESSION_ID, KEY_SUBMITTED_STATUS_ID, KEY_START);
        db.get().execSQL(createIndex);
    }

    /**
     * Reads the row the cursor is on and does not move it. Flags are stored as integers, and only
     * 1 counts as true. Columns that are always selected are read by getColumnIndex directly. The
     * two form columns are checked for -1, because getEventsBySessionId and getSubmissionHistory
     * can leave them out of the query.
     */
    private TimekeepingEvent createTimekeepingEvent(Cursor cursor) {
        TimekeepingEvent event = new TimekeepingEvent();
        event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        event.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        event.setModuleVersion(cursor.getString(cursor.getColumnIndex(KEY_MODULE_VERSION)));
        event.setStatusId(cursor.getInt(cursor.getColumnIndex(KEY_STATUS_ID)));
        event.setSessionId(cursor.getLong(cursor.getColumnIndex(KEY_SESSION_ID)));
        event.setRoot(cursor.getInt(cursor.getColumnIndex(KEY_ROOT)) == 1);
        event.setPaid(cursor.getInt(cursor.getColumnIndex(KEY_PAID)) == 1);
        event.setStart(cursor.getInt(cursor.getColumnIndex(KEY_START)) == 1);
        event.setTimestamp(new CustomDateTime(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP))));
        event.setDuration(cursor.getLong(cursor.getColumnIndex(KEY_DURATION)));
        event.setLocation(BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(KEY_LOCATION)),
                Position.class));
        event.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
        event.setStatusError(cursor.getString(cursor.getColumnIndex(KEY_STATUS_ERROR)));
        // A stored 0 leaves the status timestamp unset. This happens with the value 0 passed to
        // updateStatus.
        long statusTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_STATUS_TIMESTAMP));
        if (statusTimestamp > 0) {
            event.setStatusTimestamp(new CustomDateTime(statusTimestamp));
        }
        int idx = cursor.getColumnIndex(KEY_FORM_DATA);
        if (idx != -1) {
            event.setFormData(BaseModel.fromJson(cursor.getString(idx), FormData.class));
        }
        // Both form flags are always selected, so a caller can tell that form data exists even
        // when the form column itself was excluded.
        event.setHasFormData(getInt(cursor, KEY_HAS_FORM_DATA, 0) == 1);
        idx = cursor.getColumnIndex(KEY_FORM_PREVIEW);
        if (idx != -1) {
            event.setFormPreview(cursor.getString(idx));
        }
        event.setHasFormPreview(getInt(cursor, KEY_HAS_FORM_PREVIEW, 0) == 1);
        event.setSubmittedStatusId(getLong(cursor, KEY_SUBMITTED_STATUS_ID, 0));
        // A submitted status id of 0 is the column default, so a row that never got a real id
        // through addEvent or updateIds is marked legacy.
        if (event.getSubmittedStatusId() == 0) {
            event.setLegacyEvent();
        }
        event.setTransportEntityId(getLong(cursor, KEY_TRANSPORT_ENTITY_ID, 0));
        event.setSessionClosed(getInt(cursor, KEY_SESSION_CLOSED, 0) == 1);
        return event;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. Duration, status error and
     * status timestamp are not written here. They are left for updateDuration and updateStatus.
     */
    public long addEvent(TimekeepingEvent event) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, event.getCompanyModuleId());
        values.put(KEY_MODULE_VERSION, event.getModuleVersion());
        values.put(KEY_STATUS_ID, event.getStatusId());
        values.put(KEY_SESSION_ID, event.getSessionId());
        // Boolean values are bound as 1 or 0, which match the comparisons with 1 in
        // createTimekeepingEvent.
        values.put(KEY_ROOT, event.isRoot());
        values.put(KEY_PAID, event.isPaid());
        values.put(KEY_START, event.isStart());
        values.put(KEY_TIMESTAMP, event.getTimestamp().getMillis());
        values.put(KEY_LOCATION, event.getLocation() != null ? event.getLocation().toJson() : null);
        values.put(KEY_STATUS, event.getStatus());
        // When there is no form data, neither key is put, so has_form_data keeps its default of 0.
        // The same holds for the preview below, where an empty string is treated like null.
        if (event.getFormData() != null) {
            values.put(KEY_FORM_DATA, event.getFormData().toJson(false));
            values.put(KEY_HAS_FORM_DATA, 1);
        }
        if (!TextUtils.isEmpty(event.getFormPreview())) {
            values.put(KEY_FORM_PREVIEW, event.getFormPreview());
            values.put(KEY_HAS_FORM_PREVIEW, 1);
        }
        values.put(KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId());
        values.put(KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());
        return database.get().insert(TABLE_NAME, null, values);
    }

    /**
     * Looks for a row with the same session, submitted status id and start flag. The query is an
     * EXISTS, so the cursor holds a single 0 or 1. If checkCursor yields null, the result is
     * false.
     */
    public boolean eventExists(TimekeepingEvent event) {
        String sql = String.format(Locale.US, "select exists(select 1 from %s where %s=%d and %s=%d and %s=%d)",
                TABLE_NAME,
                KEY_SESSION_ID, event.getSessionId(),
                KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId(),
                KEY_START, event.isStart() ? 1 : 0);

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                // Reads column 0 without calling moveToFirst, so this relies on checkCursor
                // returning a cursor already on its first row, or null.
                return cursor.getLong(0) == 1;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Selects every column, so both form fields are filled. Returns null when no row has this id.
     */
    public TimekeepingEvent getEventById(long id) {
        String sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, "_id", id);
        TimekeepingEvent event = null;
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                event = createTimekeepingEvent(cursor);
            } finally {
                cursor.close();
            }
        }
        return event;
    }

    /**
     * The caller supplies the full SQL, and its column list decides which optional fields get
     * filled. The do-while handles the first row before moving on, because the cursor from
     * checkCursor is already on it. An empty result gives an empty list.
     */
    public ArrayList<TimekeepingEvent> getEvents(String sql) {
        ArrayList<TimekeepingEvent> events = new ArrayList<>();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                do {
                    events.add(createTimekeepingEvent(cursor));
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Rows come back in insertion order (ascending _id). For example, includeFormData false with
     * includeFormPreview true excludes only form_data, so formData stays unset on each event while
     * hasFormData still shows whether the row has form data.
     */
    public ArrayList<TimekeepingEvent> getEventsBySessionId(long sessionId, boolean includeFormData, boolean includeFormPreview) {
        List<String> excludeColumns = new ArrayList<>();
        if (!includeFormData) {
            excludeColumns.add(KEY_FORM_DATA);
        }
        if (!includeFormPreview) {
            excludeColumns.add(KEY_FORM_PREVIEW);
        }
        String columns = getColumnNames(tableDef, excludeColumns.toArray(new String[excludeColumns.size()]));
        String sql = String.format(Locale.US, "select %s from %s where %s=%d order by %s asc",
                columns,
                TABLE_NAME,
                KEY_SESSION_ID, sessionId,
                "_id");
        return getEvents(sql);
    }

    /**
     * Takes the session id from the row with the highest _id, meaning the last inserted row, not
     * the largest session id. Returns -1 when no row is returned.
     */
    public long getLastSessionId() {
        String sql = String.format(Locale.US, "select %s from %s order by %s desc limit 1",
                KEY_SESSION_ID,
                TABLE_NAME,
                "_id");
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns only rows flagged both root and start, newest first, with both large form columns
     * left out.
     */
    public ArrayList<TimekeepingEvent> getSubmissionHistory() {
        String columns = getColumnNames(tableDef, new String[]{KEY_FORM_DATA, KEY_FORM_PREVIEW});
        String sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=%d order by %s desc",
                columns,
                TABLE_NAME,
                KEY_ROOT, 1,
                KEY_START, 1,
                "_id");
        return getEvents(sql);
    }

    /**
     * Step 1 finds the newest root row with start 0 whose timestamp is at or below the limit. Step
     * 2 deletes every row with an _id up to and including that one, whatever its own timestamp or
     * flags. Example: root start-0 rows at id 4 (timestamp 100) and id 8 (timestamp 300), with
     * limit 250: id 4 is chosen and rows 1 to 4 are deleted. With no match, nothing is deleted.
     */
    public void purgeSubmissionHistory(long timestampLimit) {
        String step1sql = String.format(Locale.US,
                "select %s from %s where %s=%d and %s=%d and %s<=%d order by %s desc limit 1",
                "_id", TABLE_NAME,
                KEY_ROOT, 1,
                KEY_START, 0,
                KEY_TIMESTAMP, timestampLimit,
                "_id");
        long id = -1;
        Cursor cursor = checkCursor(database.get().rawQuery(step1sql, null));
        if (cursor != null) {
            try {
                id = cursor.getLong(0);
            } finally {
                cursor.close();
            }
        }
        if (id != -1) {
            String step2sql = String.format(Locale.US,
                    "delete from %s where %s <= %d",
                    TABLE_NAME,
                    "_id", id);
            database.get().execSQL(step2sql);
        }
    }

    /**
     * Writes both values in one statement on the row with this _id. Passing false writes 0 to
     * session_closed.
     */
    public void updateDuration(long id, long duration, boolean sessionClosed) {
        String sql = String.format(Locale.US,
                "update %s set %s=%d,%s=%d where %s=%d",
                TABLE_NAME,
                KEY_DURATION, duration,
                KEY_SESSION_CLOSED, sessionClosed ? 1 : 0,
                "_id", id);
        database.get().execSQL(sql);
    }

    /**
     * Matches on the event's own row id. Once a non-zero submitted status id is stored,
     * createTimekeepingEvent no longer marks that row legacy.
     */
    public void updateIds(TimekeepingEvent event) {
        ContentValues values = new ContentValues();
        values.put(KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId());
        values.put(KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());
        String where = String.format(Locale.US, "%s=%d", "_id", event.getId());
        database.get().update(TABLE_NAME, values, where, null);
    }

    /**
     * Updates every row whose transport entity id matches. An id of 0 matches each row that still
     * holds the column default.
     */
    public void updateLocation(long transportEntityId, Position gcLocation) {
        ContentValues values = new ContentValues();
        values.put(KEY_LOCATION, gcLocation.toJson());
        String where = String.format(Locale.US, "%s=%d", KEY_TRANSPORT_ENTITY_ID, transportEntityId);
        database.get().update(TABLE_NAME, values, where, null);
    }

    /**
     * Matches rows by transport entity id, as updateLocation does. The status timestamp is read
     * back only when it is greater than 0.
     */
    public void updateStatus(long transportEntityId, String status, String statusError, long statusTimestamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        values.put(KEY_STATUS_ERROR, statusError);
        values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);
        String where = String.format(Locale.US, "%s=%d", KEY_TRANSPORT_ENTITY_ID, transportEntityId);
        database.get().update(TABLE_NAME, values, where, null);
    }

    /**
     * Hands the name, version and column definitions to the superclass, and the constructor calls
     * this before it creates the index.
     */
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
