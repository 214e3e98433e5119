/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (README, "Stand-ins"). SQLCipher
 * needs its native library, which is built for Android only; this class hands every call on to
 * android.database.sqlite.SQLiteDatabase and turns its SQL exceptions into the SQLCipher types.
 *
 * IT DOES NOT ENCRYPT: the password is accepted and ignored, and the files are plain SQLite.
 * rawExecSQL emulates the SQLCipher statements that DataUpdater sends: the KEY clause of ATTACH is
 * dropped, and sqlcipher_export('db') copies the schema, the rows and user_version of "main" into
 * the attached database. SQLCipher's PRAGMAs (cipher_provider_version, ...) are unknown to plain
 * SQLite, which answers them with no rows.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.SQLException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /** Not used: cursors are always the platform's, under net.sqlcipher.Cursor. */
    public interface CursorFactory {
    }

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^(\\s*ATTACH\\b.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$");
    private static final Pattern CREATE = Pattern.compile("(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+|TEMP\\s+|TEMPORARY\\s+|VIRTUAL\\s+)?(?:TABLE|INDEX|TRIGGER|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

    private android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase() {
    }

    /** Nothing to load: there is no native library. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file, password, factory, null, null);
    }

    /** The password is ignored (the file is not encrypted); the hook runs right after opening. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook, final DatabaseErrorHandler errorHandler) {
        final SQLiteDatabase database = new SQLiteDatabase();
        android.database.DatabaseErrorHandler platformHandler = (errorHandler == null) ? null
                : corrupt -> errorHandler.onCorruption(database);
        try {
            database.db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, platformHandler);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public void close() {
        db.close();
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    /** Runs SQLCipher's own statements (see the top of this file) and any other statement. */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            execSQL(attach.group(1));
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            execSQL(sql);
        }
    }

    /** sqlcipher_export: tables, then their rows, then indexes, triggers and views, then user_version. */
    private void export(String target) {
        List<String[]> objects = new ArrayList<>();
        try (android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END", null)) {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        }
        String quotedTarget = quote(target);
        beginTransaction();
        try {
            for (String[] object : objects) {
                if (object[0].equals("table")) {
                    execSQL(CREATE.matcher(object[2]).replaceFirst("$1" + Matcher.quoteReplacement(quotedTarget + ".")));
                    execSQL("INSERT INTO " + quotedTarget + "." + quote(object[1]) + " SELECT * FROM main." + quote(object[1]));
                }
            }
            for (String[] object : objects) {
                if (!object[0].equals("table")) {
                    execSQL(CREATE.matcher(object[2]).replaceFirst("$1" + Matcher.quoteReplacement(quotedTarget + ".")));
                }
            }
            execSQL("PRAGMA " + quotedTarget + ".user_version = " + db.getVersion());
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CipherCursor(db.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw toCipherException(e);
        }
    }

    static SQLException toCipherException(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            return new SQLiteConstraintException(e.getMessage(), e);
        } else if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        return new SQLException(e.getMessage(), e);
    }

    /** A platform cursor under SQLCipher's interface. The query runs when the rows are first counted. */
    private static final class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getCount() {
            try {
                return super.getCount();
            } catch (android.database.SQLException e) {
                throw toCipherException(e);
            }
        }
    }
}
