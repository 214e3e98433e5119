/*
 * Keeps one row per table name in the "versions" table, mapping that name to an integer schema
 * version. The constructor creates the table through the base class. getTableVersion reads a
 * name's version, and setTableVersion writes it as an upsert: it updates first and inserts only
 * when no row matched.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

public class VersionTable extends Table {
    private static final String VERSION_TABLE_NAME = "versions";
    private static final String KEY_TABLE_NAME = "table_name";
    private static final String KEY_TABLE_VERSION = "table_version";

    /**
     * Column layout handed to createTable: an id primary key plus the non-null name and version
     * columns that both methods below query by.
     */
    private static TableRow[] versionTableDef = new TableRow[]{
            new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_TABLE_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_TABLE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
    };

    public VersionTable(Database database) {
        super(database);
        createTable(VERSION_TABLE_NAME, 0, versionTableDef, false);
    }

    public int getTableVersion(String tableName) {
        // Stays -1 when the query returns null or no row matches, so callers can tell a name that
        // was never recorded from a real version.
        int version = -1;
        Cursor cursor = database.get().query(VERSION_TABLE_NAME, new String[]{KEY_TABLE_VERSION},
                String.format(Locale.US, "%s=?", KEY_TABLE_NAME),
                new String[]{tableName}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    version = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return version;
    }

    public int setTableVersion(String tableName, int version) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_TABLE_VERSION, version);
        int count = database.get().update(VERSION_TABLE_NAME, contentValues,
                String.format(Locale.US, "%s=?", KEY_TABLE_NAME),
                new String[]{tableName});
        // No row has this name yet, so this is its first record. For example,
        // setTableVersion("messages", 3) on an empty table updates 0 rows, inserts ("messages", 3)
        // and returns 1. The count is set to 1 without checking insert's result.
        if (count == 0) {
            contentValues.clear();
            contentValues.put(KEY_TABLE_NAME, tableName);
            contentValues.put(KEY_TABLE_VERSION, version);
            database.get().insert(VERSION_TABLE_NAME, null, contentValues);
            count = 1;
        }
        return count;
    }
}
