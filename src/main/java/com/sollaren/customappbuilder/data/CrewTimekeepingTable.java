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

/**
 * Timekeeping events of every crew member, the crew leader included, with the same columns as
 * TimekeepingTable plus the crew user id. Events of the leader saved before the leader's id was
 * known carry crew user id -1 until updateCrewLeaderTimekeeping sets it.
 */
public class CrewTimekeepingTable extends Table {
    public static final String TABLE_NAME = "crew_timekeeping";

    private static final int TABLE_VERSION = 1;

    private static final long UNKNOWN_CREW_LEADER_ID = -1L;

    public static final String KEY_CREW_USER_ID = "crew_user_id";

    private static TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_CREW_USER_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_MODULE_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_STATUS_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_SESSION_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_ROOT, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_PAID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_START, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, TimekeepingTable.KEY_DURATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_LOCATION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_SESSION_CLOSED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(1, TimekeepingTable.KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_HAS_FORM_DATA, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(1, TimekeepingTable.KEY_FORM_PREVIEW, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, TimekeepingTable.KEY_HAS_FORM_PREVIEW, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(1, TimekeepingTable.KEY_SUBMITTED_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
            new TableRow(1, TimekeepingTable.KEY_TRANSPORT_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0)
    };

    public CrewTimekeepingTable(Database db) {
        super(db);
        open();
        db.get().execSQL(String.format(Locale.US,
                "create index if not exists crewuserid_sessionid on %s(%s,%s)",
                TABLE_NAME, KEY_CREW_USER_ID, TimekeepingTable.KEY_SESSION_ID));
    }

    private TimekeepingEvent createTimekeepingEvent(Cursor cursor) {
        TimekeepingEvent event = new TimekeepingEvent();
        event.setId(getLong(cursor, KEY_ID, 0));
        event.setCrewUserId(getLong(cursor, KEY_CREW_USER_ID, 0));
        event.setCompanyModuleId(getLong(cursor, TimekeepingTable.KEY_COMPANY_MODULE_ID, 0));
        event.setModuleVersion(cursor.getString(cursor.getColumnIndex(TimekeepingTable.KEY_MODULE_VERSION)));
        event.setStatusId(getInt(cursor, TimekeepingTable.KEY_STATUS_ID, 0));
        event.setSessionId(getLong(cursor, TimekeepingTable.KEY_SESSION_ID, 0));
        event.setRoot(getInt(cursor, TimekeepingTable.KEY_ROOT, 0) == 1);
        event.setPaid(getInt(cursor, TimekeepingTable.KEY_PAID, 0) == 1);
        event.setStart(getInt(cursor, TimekeepingTable.KEY_START, 0) == 1);
        event.setTimestamp(new CustomDateTime(getLong(cursor, TimekeepingTable.KEY_TIMESTAMP, 0)));
        event.setDuration(getLong(cursor, TimekeepingTable.KEY_DURATION, 0));
        event.setLocation(BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(TimekeepingTable.KEY_LOCATION)),
                Position.class));
        event.setStatus(cursor.getString(cursor.getColumnIndex(TimekeepingTable.KEY_STATUS)));
        event.setStatusError(cursor.getString(cursor.getColumnIndex(TimekeepingTable.KEY_STATUS_ERROR)));
        long statusTimestamp = getLong(cursor, TimekeepingTable.KEY_STATUS_TIMESTAMP, 0);
        if (statusTimestamp > 0) {
            event.setStatusTimestamp(new CustomDateTime(statusTimestamp));
        }
        // The form columns are left out of some selects.
        int idx = cursor.getColumnIndex(TimekeepingTable.KEY_FORM_DATA);
        if (idx != -1) {
            event.setFormData(BaseModel.fromJson(cursor.getString(idx), FormData.class));
        }
        event.setHasFormData(getInt(cursor, TimekeepingTable.KEY_HAS_FORM_DATA, 0) == 1);
        idx = cursor.getColumnIndex(TimekeepingTable.KEY_FORM_PREVIEW);
        if (idx != -1) {
            event.setFormPreview(cursor.getString(idx));
        }
        event.setHasFormPreview(getInt(cursor, TimekeepingTable.KEY_HAS_FORM_PREVIEW, 0) == 1);
        event.setSubmittedStatusId(getLong(cursor, TimekeepingTable.KEY_SUBMITTED_STATUS_ID, 0));
        event.setTransportEntityId(getLong(cursor, TimekeepingTable.KEY_TRANSPORT_ENTITY_ID, 0));
        event.setSessionClosed(getInt(cursor, TimekeepingTable.KEY_SESSION_CLOSED, 0) == 1);
        return event;
    }

    private ArrayList<TimekeepingEvent> getEvents(String sql, String... args) {
        ArrayList<TimekeepingEvent> events = new ArrayList<>();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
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
     * Duration, status error and status timestamp are filled in later by the update methods.
     */
    public long addEvent(TimekeepingEvent event) {
        ContentValues values = new ContentValues();
        values.put(KEY_CREW_USER_ID, event.getCrewUserId());
        values.put(TimekeepingTable.KEY_COMPANY_MODULE_ID, event.getCompanyModuleId());
        values.put(TimekeepingTable.KEY_MODULE_VERSION, event.getModuleVersion());
        values.put(TimekeepingTable.KEY_STATUS_ID, event.getStatusId());
        values.put(TimekeepingTable.KEY_SESSION_ID, event.getSessionId());
        values.put(TimekeepingTable.KEY_ROOT, event.isRoot());
        values.put(TimekeepingTable.KEY_PAID, event.isPaid());
        values.put(TimekeepingTable.KEY_START, event.isStart());
        values.put(TimekeepingTable.KEY_TIMESTAMP, event.getTimestamp().getMillis());
        values.put(TimekeepingTable.KEY_LOCATION, event.getLocation() != null ? event.getLocation().toJson() : null);
        values.put(TimekeepingTable.KEY_STATUS, event.getStatus());
        if (event.getFormData() != null) {
            values.put(TimekeepingTable.KEY_FORM_DATA, event.getFormData().toJson(false));
            values.put(TimekeepingTable.KEY_HAS_FORM_DATA, 1);
        }
        if (!TextUtils.isEmpty(event.getFormPreview())) {
            values.put(TimekeepingTable.KEY_FORM_PREVIEW, event.getFormPreview());
            values.put(TimekeepingTable.KEY_HAS_FORM_PREVIEW, 1);
        }
        values.put(TimekeepingTable.KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId());
        values.put(TimekeepingTable.KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());
        return database.get().insert(TABLE_NAME, null, values);
    }

    /**
     * True while some rows still carry the unknown crew leader id.
     */
    public boolean crewLeaderNeedsUpdate() {
        String sql = String.format(Locale.US, "select exists(select 1 from %s where %s=?)",
                TABLE_NAME, KEY_CREW_USER_ID);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{String.valueOf(UNKNOWN_CREW_LEADER_ID)}));
        if (cursor != null) {
            try {
                return cursor.getLong(0) == 1;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Keeps the rows of crewLeaderId and those still waiting for the leader's id.
     */
    public void deleteAllExceptCrewLeaderRecords(long crewLeaderId) {
        database.get().delete(TABLE_NAME,
                String.format(Locale.US, "%s<>? and %s<>?", KEY_CREW_USER_ID, KEY_CREW_USER_ID),
                new String[]{String.valueOf(crewLeaderId), String.valueOf(UNKNOWN_CREW_LEADER_ID)});
    }

    /**
     * Module versions of the sessions whose root start is not marked closed.
     */
    public List<String> getActiveModuleVersions() {
        List<String> versions = new ArrayList<>();
        String sql = String.format(Locale.US, "select distinct %s from %s where %s=? and %s=? and %s=?",
                TimekeepingTable.KEY_MODULE_VERSION, TABLE_NAME,
                TimekeepingTable.KEY_ROOT, TimekeepingTable.KEY_START, TimekeepingTable.KEY_SESSION_CLOSED);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{"1", "1", "0"}));
        if (cursor != null) {
            try {
                do {
                    versions.add(cursor.getString(0));
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return versions;
    }

    /**
     * Returns null when no row has this id.
     */
    public TimekeepingEvent getEventById(long id) {
        String sql = String.format(Locale.US, "select * from %s where %s=?", TABLE_NAME, KEY_ID);
        List<TimekeepingEvent> events = getEvents(sql, String.valueOf(id));
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * The crew member's events of one session in insertion order, with or without the form
     * columns.
     */
    public ArrayList<TimekeepingEvent> getEventsBySessionId(long crewUserId, long sessionId, boolean includeFormData, boolean includeFormPreview) {
        List<String> excludeColumns = new ArrayList<>();
        if (!includeFormData) {
            excludeColumns.add(TimekeepingTable.KEY_FORM_DATA);
        }
        if (!includeFormPreview) {
            excludeColumns.add(TimekeepingTable.KEY_FORM_PREVIEW);
        }
        String columns = getColumnNames(tableDef, excludeColumns.toArray(new String[0]));
        String sql = String.format(Locale.US, "select %s from %s where %s=? and %s=? order by %s asc",
                columns, TABLE_NAME, KEY_CREW_USER_ID, TimekeepingTable.KEY_SESSION_ID, KEY_ID);
        return getEvents(sql, String.valueOf(crewUserId), String.valueOf(sessionId));
    }

    /**
     * The session of the crew member's most recently inserted row, or -1 when there is none.
     */
    public long getLastSessionId(long crewUserId) {
        String sql = String.format(Locale.US, "select %s from %s where %s=? order by %s desc limit 1",
                TimekeepingTable.KEY_SESSION_ID, TABLE_NAME, KEY_CREW_USER_ID, KEY_ID);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{String.valueOf(crewUserId)}));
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
     * Deletes every session whose root end event (root=1, start=0) is stamped at or before
     * timestampLimit. Sessions of the crew members interleave, so rows go by crew member and
     * session rather than by _id.
     */
    public void purgeSubmissionHistory(long timestampLimit) {
        String where = String.format(Locale.US,
                "exists (select 1 from %1$s e where e.%2$s=%1$s.%2$s and e.%3$s=%1$s.%3$s and e.%4$s=? and e.%5$s=? and e.%6$s<=?)",
                TABLE_NAME, KEY_CREW_USER_ID, TimekeepingTable.KEY_SESSION_ID,
                TimekeepingTable.KEY_ROOT, TimekeepingTable.KEY_START, TimekeepingTable.KEY_TIMESTAMP);
        database.get().delete(TABLE_NAME, where, new String[]{"1", "0", String.valueOf(timestampLimit)});
    }

    /**
     * Gives the rows saved before the crew leader was known the leader's id.
     */
    public void updateCrewLeaderTimekeeping(Long crewLeaderId) {
        ContentValues values = new ContentValues();
        values.put(KEY_CREW_USER_ID, crewLeaderId);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=?", KEY_CREW_USER_ID),
                new String[]{String.valueOf(UNKNOWN_CREW_LEADER_ID)});
    }

    public void updateDuration(long id, long duration, boolean sessionClosed) {
        ContentValues values = new ContentValues();
        values.put(TimekeepingTable.KEY_DURATION, duration);
        values.put(TimekeepingTable.KEY_SESSION_CLOSED, sessionClosed ? 1 : 0);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=?", KEY_ID),
                new String[]{String.valueOf(id)});
    }

    /**
     * Only the two server-side ids are changed.
     */
    public void updateIds(TimekeepingEvent event) {
        ContentValues values = new ContentValues();
        values.put(TimekeepingTable.KEY_SUBMITTED_STATUS_ID, event.getSubmittedStatusId());
        values.put(TimekeepingTable.KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=?", KEY_ID),
                new String[]{String.valueOf(event.getId())});
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
