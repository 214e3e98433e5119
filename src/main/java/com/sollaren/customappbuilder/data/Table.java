/*
 * Base class that keeps one table of the app's SQLCipher database in step with a versioned column
 * list, and offers cursor and single-column helpers. open(name, version, definition) records
 * tableName and compares the version stored by Database with the version in code. It creates the
 * table when no version is stored, and rebuilds it by copying when the two differ. Instance
 * helpers such as deleteRecord, getCount, _get and set act on tableName, so they depend on open
 * having run first. Reads go through checkCursor, which turns an empty result into null and
 * otherwise leaves the cursor on its first row.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.Cursor;

public class Table {

    public static final String KEY_ID = "_id";
    public static final String KEY_ROW_ID = "rowid";

    protected Database database;
    /**
     * Set only by open(name, version, definition); the helpers below that use tableName need it to
     * be set.
     */
    protected String tableName;

    public Table(Database _database) {
        database = _database;
    }

    /**
     * Joins each element's toString with commas for SQL "in" lists. For example, [3, 7] gives
     * "3,7", and an empty collection gives "".
     */
    public static <T> String idsToCsv(Iterable<T> tCollection) {
        StringBuilder builder = new StringBuilder();
        for (T t : tCollection) {
            builder.append(t.toString())
                   .append(',');
        }

        // removing the last comma
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public Cursor _get(String key, String whereClause, String... whereArgs) {
        return _get(new String[]{key}, whereClause, whereArgs);
    }

    /**
     * Closes the cursor and returns null when it has no rows or no columns; otherwise it moves to
     * the first row. Callers therefore test for null and read the current row before any
     * moveToNext.
     */
    public Cursor checkCursor(Cursor cursor) {
        if (cursor != null) {
            if ((cursor.getCount() == 0) || (cursor.getColumnCount() == 0)) {
                cursor.close();
                cursor = null;
            } else {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Builds one create statement from the non-deleted rows and drops the final character appended
     * after the last column. It then adds a PRIMARY KEY clause naming every primary-key row. At
     * least one row must be a primary key, because the key buffer is shortened by one character
     * without a check.
     */
    public void createTable(String tableName, int version, TableRow[] tableDefinition, boolean inTransaction) {
        String SQL = String.format(Locale.US, "create table if not exists %s (", tableName);
        StringBuffer result = new StringBuffer(SQL);

        StringBuffer key = new StringBuffer();
        for (TableRow tr : tableDefinition) {
            if (!tr.isDelete()) {
                result.append(tr.toString());
            }

            if (tr.isPrimaryKey()) {
                key.append(tr.getName());
                key.append(',');
            }
        }
        result.setLength(result.length() - 1);
        key.setLength(key.length() - 1);
        result.append(",PRIMARY KEY(")
              .append(key)
              .append(")")
              .append(");");

        // When inTransaction is false, the method wraps its own work in a transaction.
        // upgradeTable passes true because it already holds one.
        if (!inTransaction) {
            database.get().beginTransaction();
        }

        database.get().execSQL(result.toString());

        // Only a positive version is recorded. upgradeTable passes -1, so the temporary table's
        // name gets no version entry.
        if (version > 0) {
            database.setTableVersion(tableName, version);
        }

        if (!inTransaction) {
            database.get().setTransactionSuccessful();
        }

        if (!inTransaction) {
            database.get().endTransaction();
        }
    }

    /**
     * Takes the table name as an argument, unlike deleteRecord, which uses the name set by open.
     */
    public void deleteAllRecords(String tableName) {
        database.get().execSQL("delete from " + tableName);
    }

    public void deleteRecord(long id) {
        String SQL = String.format(Locale.US, "delete from %s where %s=%d", tableName, KEY_ID, id);
        database.get().execSQL(SQL);
    }

    /**
     * Returns a comma-separated list of non-deleted column names, minus the exclusions, which are
     * matched exactly and must be non-null. For example, SubmissionHistoryTable's list without
     * data, preview_data and status_check_url begins "_id,company_module_id,status,status_error".
     * Returns "" when no names are left.
     */
    public String getColumnNames(TableRow[] tableDefinition, String[] exclusions) {
        StringBuilder result = new StringBuilder(tableDefinition.length * 20);
        for (TableRow tableRow : tableDefinition) {
            if (!tableRow.isDelete()) {
                boolean found = false;
                for (String excludeName : exclusions) {
                    if (excludeName.compareTo(tableRow.getName()) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    result.append(tableRow.getName());
                    result.append(',');
                }
            }
        }
        if (result.length() > 0) {
            return result.substring(0, result.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Counts by selecting every row of tableName and reading the cursor's row count.
     */
    public int getCount() {
        String SQL = String.format(Locale.US, "SELECT * FROM %s", tableName);
        Cursor cursor = database.get().rawQuery(SQL, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * These shortcuts read from the first row of the whole table and return 0 when the table is
     * empty.
     */
    public double getDouble(String key) {
        return getDouble(key, 0, null);
    }

    public int getInt(String key) {
        return getInt(key, 0, null);
    }

    public long getLong(String key) {
        return getLong(key, 0, null);
    }

    /**
     * whereClause is appended unchanged after the table name, so it must start with "where"; a
     * null or empty clause reads every row. For example, ids 4 and 9 give "4,9", and no rows give
     * "".
     */
    public String getLongColumnAsCsv(String tableName, String columnName, String whereClause) {
        StringBuilder result = new StringBuilder();
        whereClause = TextUtils.isEmpty(whereClause) ? "" : whereClause;
        String SQL = String.format(Locale.US, "select %s from %s %s", columnName, tableName, whereClause);
        Cursor c = checkCursor(database.get().rawQuery(SQL, null));
        if (c != null) {
            try {
                do {
                    result.append(c.getLong(0));
                    result.append(',');
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }

        int length = result.length();
        if (length > 0) {
            result.setLength(length - 1);
        }

        return result.toString();
    }

    /**
     * getString(Cursor, ...) turns null into "", so this method never returns null.
     */
    public String getString(String key) {
        return getString(key, null, null);
    }

    /**
     * Without a where clause the update applies to every row of tableName. The return value is the
     * number of rows changed.
     */
    public int set(String key, String value) {
        return set(key, value, null, new String[]{});
    }

    /**
     * Subclasses open their own table definition here; the base table has none.
     */
    public void open() {
    }

    /**
     * A stored version of -1 means the table has no recorded version, so it is created. Any other
     * differing version, higher or lower, leads to upgradeTable, and an equal version does
     * nothing.
     */
    public synchronized void open(String tableName, int tableVersion, TableRow[] tableDefinition) {
        this.tableName = tableName;
        int version = database.getTableVersion(tableName);
        if (version == -1) {
            createTable(tableName, tableVersion, tableDefinition, false);
        } else if (version != tableVersion) {
            upgradeTable(tableName, tableVersion, version, tableDefinition);
        }
    }

    /**
     * Rebuilds the table by copying. It creates <name>_temp from the full new definition, copies
     * the columns that existed at currentVersion, drops the old table and renames the temp table,
     * then records newVersion. endTransaction in the finally block rolls back every step if any
     * one throws, so the old table and its version stay. At least one column must qualify for the
     * copy.
     */
    public void upgradeTable(String tableName, int newVersion, int currentVersion, TableRow[] tableDefinition) {
        String tempTableName = String.format(Locale.US, "%s_temp", tableName);

        StringBuffer columns = new StringBuffer();
        for (int i = 0, j = tableDefinition.length; i < j; ++i) {
            // Columns newer than currentVersion are not copied because the old table lacks them,
            // and deleted rows are skipped because the temp table does not define them.
            if (!tableDefinition[i].isDelete() && (tableDefinition[i].getTableVersion() <= currentVersion)) {
                columns.append(tableDefinition[i].getName());
                columns.append(',');
            }
        }

        columns.setLength(columns.length() - 1);
        Vector<String> vBackupCopy = new Vector<>();
        vBackupCopy.add(String.format(Locale.US, "INSERT INTO %s(%s) SELECT %s FROM %s", tempTableName, columns.toString(), columns.toString(), tableName));
        vBackupCopy.add(String.format(Locale.US, "DROP TABLE %s", tableName));
        vBackupCopy.add(String.format(Locale.US, "ALTER TABLE %s RENAME TO %s", tempTableName, tableName));

        database.get().beginTransaction();
        try {
            createTable(tempTableName, -1, tableDefinition, true);

            for (int i = 0, j = vBackupCopy.size(); i < j; ++i) {
                database.get().execSQL(vBackupCopy.elementAt(i));
            }

            database.setTableVersion(tableName, newVersion);

            database.get().setTransactionSuccessful();
        } finally {
            database.get().endTransaction();
        }
    }

    /**
     * Projects only the given keys from tableName and returns null when no row matches.
     */
    public Cursor _get(String[] keys, String whereClause, String... whereArgs) {
        Cursor c = database.get()
                           .query(tableName,
                                  keys,
                                  whereClause,
                                  whereArgs,
                                  null,
                                  null,
                                  null);
        return checkCursor(c);
    }

    /**
     * The default is taken as an int and widened to double.
     */
    public double getDouble(String key, int defaultValue, String whereClause, String... whereArgs) {
        Cursor c = _get(key, whereClause, whereArgs);
        try {
            return getDouble(c, key, defaultValue);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }    public int set(String key, int value) {
        return set(key, value, null, new String[]{});
    }

    public int getInt(String key, int defaultValue, String whereClause, String... whereArgs) {
        Cursor c = _get(key, whereClause, whereArgs);
        try {
            return getInt(c, key, defaultValue);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public long getLong(String key, long defaultValue, String whereClause, String... whereArgs) {
        Cursor c = _get(key, whereClause, whereArgs);
        try {
            return getLong(c, key, defaultValue);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }    public int set(String key, long value) {
        return set(key, value, null, new String[]{});
    }

    public String getString(String key, String defaultValue, String whereClause, String... whereArgs) {
        Cursor c = _get(key, whereClause, whereArgs);
        try {
            return getString(c, key, defaultValue);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Each cursor reader returns the default when the cursor is null or lacks the column, and
     * otherwise reads from the current row.
     */
    public double getDouble(Cursor c, String key, int defaultValue) {
        double value = defaultValue;
        if (c != null) {
            int index = c.getColumnIndex(key);
            if (index != -1) {
                value = c.getDouble(index);
            }
        }
        return value;
    }

    public int getInt(Cursor c, String key, int defaultValue) {
        if (c != null) {
            int index = c.getColumnIndex(key);
            if (index != -1) {
                return c.getInt(index);
            }
        }
        return defaultValue;
    }    public int set(String key, double value) {
        return set(key, value, null, new String[]{});
    }

    public long getLong(Cursor c, String key, long defaultValue) {
        if (c != null) {
            int index = c.getColumnIndex(key);
            if (index != -1) {
                return c.getLong(index);
            }
        }
        return defaultValue;
    }    public int set(String key, int value, String whereClause, String... whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return set(cv, whereClause, whereArgs);
    }

    /**
     * Unlike the other readers, this one turns a null result into "", whether the null comes from
     * the column or from the default.
     */
    public String getString(Cursor c, String key, String defaultValue) {
        String result = defaultValue;
        if (c != null) {
            int index = c.getColumnIndex(key);
            if (index != -1) {
                result = c.getString(index);
            }
        }
        return ((result == null) ? "" : result);
    }    public int set(String key, String value, String whereClause, String... whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return set(cv, whereClause, whereArgs);
    }

    public int set(String key, long value, String whereClause, String... whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return set(cv, whereClause, whereArgs);
    }

    public int set(String key, double value, String whereClause, String... whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return set(cv, whereClause, whereArgs);
    }

    /**
     * Every set overload ends here. update returns the number of rows changed, which is 0 when
     * none match.
     */
    public int set(ContentValues values, String whereClause, String... whereArgs) {
        return database.get().update(tableName, values, whereClause, whereArgs);
    }

}
