package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The crew leader and the crew members, one row per user id. The whole model is kept as JSON;
 * name and the leader flag have their own columns for searching and sorting.
 */
public class CrewMemberTable extends Table {
    public static final String TABLE_NAME = "crew_members";

    private static final int TABLE_VERSION = 1;

    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_CREW_LEADER = "crew_leader";
    public static final String KEY_DATA = "data";

    private static TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_USER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_CREW_LEADER, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
            new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE)
    };

    public CrewMemberTable(Database database) {
        super(database);
        open();
    }

    private CrewMember createCrewMember(Cursor cursor) {
        CrewMember crewMember = BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(KEY_DATA)), CrewMember.class);
        crewMember.setCrewLeader(getInt(cursor, KEY_CREW_LEADER, 0) == 1);
        return crewMember;
    }

    private LinkedHashMap<Long, CrewMember> getCrewMemberMap(String sql, String... args) {
        LinkedHashMap<Long, CrewMember> crewMembers = new LinkedHashMap<>();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
        if (cursor != null) {
            try {
                do {
                    CrewMember crewMember = createCrewMember(cursor);
                    crewMembers.put(crewMember.getId(), crewMember);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return crewMembers;
    }

    /**
     * Adds the member, or replaces the row of the same user id. The callers handle IOException.
     */
    public void add(CrewMember crewMember) throws IOException {
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, crewMember.getId());
        values.put(KEY_NAME, crewMember.getName());
        values.put(KEY_CREW_LEADER, crewMember.isCrewLeader() ? 1 : 0);
        values.put(KEY_DATA, BaseModel.getGson().toJson(crewMember));
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void add(List<CrewMember> crewMembers) throws IOException {
        for (CrewMember crewMember : crewMembers) {
            add(crewMember);
        }
    }

    public void delete(long userId) {
        database.get().delete(TABLE_NAME, String.format(Locale.US, "%s=?", KEY_USER_ID), new String[]{String.valueOf(userId)});
    }

    public void deleteAll() {
        database.get().delete(TABLE_NAME, null, null);
    }

    /**
     * Returns null when no crew leader is stored.
     */
    public CrewMember getCrewLeader() {
        String sql = String.format(Locale.US, "select %s,%s from %s where %s=? limit 1",
                KEY_DATA, KEY_CREW_LEADER, TABLE_NAME, KEY_CREW_LEADER);
        return getCrewMemberMap(sql, "1").values().stream().findFirst().orElse(null);
    }

    /**
     * Returns null when no row has this user id.
     */
    public CrewMember getCrewMember(long userId) {
        String sql = String.format(Locale.US, "select %s,%s from %s where %s=?",
                KEY_DATA, KEY_CREW_LEADER, TABLE_NAME, KEY_USER_ID);
        return getCrewMemberMap(sql, String.valueOf(userId)).get(userId);
    }

    /**
     * Members whose name starts with text (all of them for an empty text), keyed by user id and
     * iterated in name order.
     */
    public HashMap<Long, CrewMember> getCrewMembers(String text, SortOrder sortOrder) {
        String searchCriteria = "";
        String[] searchArgs = null;
        if (!TextUtils.isEmpty(text)) {
            searchCriteria = String.format(Locale.US, " where %s like ?", KEY_NAME);
            searchArgs = new String[]{text + "%"};
        }
        String sql = String.format(Locale.US, "select %s,%s from %s%s order by %s %s",
                KEY_DATA, KEY_CREW_LEADER, TABLE_NAME, searchCriteria, KEY_NAME,
                sortOrder == SortOrder.Descending ? "desc" : "asc");
        return getCrewMemberMap(sql, searchArgs);
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
