/*
 * Opens or creates a SQLCipher-encrypted database under the app's database directory and gives
 * table classes the handle through get(). The constructor checks the password, builds the file
 * name, opens the file, then builds the VersionTable behind getTableVersion and setTableVersion.
 * get and close synchronize on this object around mDatabase, so once close has run get returns
 * null.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollaren.customappbuilder.main.MainApp;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Database {
    private static final Logger Log = LoggerFactory.getLogger(Database.class);
    private static final int MAX_DB_OPEN_ATTEMPTS = 5;

    /**
     * ModuleFormsTable compares a JSON string's length in characters against this; 2 * 1024 * 1024
     * is 2,097,152.
     */
    public final static int MAX_CURSOR_WINDOW_SIZE = 2 * 1024 * 1024; // 2 MB

    private SQLiteDatabase mDatabase;
    private VersionTable versionTable;

    /**
     * A null or empty password throws before any file is touched.
     */
    public Database(String name, String password) {
        if (TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Database password must be specified");
        }

        // Prepend the 'encrypted_' text to indicate the database is encrypted
        String encryptedName = "encrypted_" + name + (!name.endsWith(".db") ? ".db" : "");

        // The encrypted_ prefix is always added, and .db only when the name lacks it, so app and
        // app.db both open encrypted_app.db.
        mDatabase = getDatabase(MainApp.getAppContext(), encryptedName, password);
        // Runs after mDatabase is set, so the VersionTable it receives can already reach the open
        // handle through get().
        versionTable = new VersionTable(this);
    }

    /**
     * loadLibs has to run before the open call. Only the immediate parent directory is created, a
     * failed mkdir is ignored, and the handler only logs corruption.
     */
    private SQLiteDatabase getDatabase(Context context, String name, String password) {
        // Load cipher libraries
        SQLiteDatabase.loadLibs(context);

        // Get the database path
        File databaseDirectory = context.getDatabasePath(name);
        File parent = new File(databaseDirectory.getParent());

        // Create the directory if necessary
        if (!parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdir();
        }

        // Open/create the database
        return SQLiteDatabase.openOrCreateDatabase(databaseDirectory, password, null, null, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                Log.error("getDatabase(): Corruption detected in database");
            }
        });
    }

    public String getCipherProvider() {
        return singleValueFromQuery(get(), "PRAGMA cipher_provider_version;");
    }

    public String getDatabaseEngineVersion() {
        return "4.4.0";
    }

    /**
     * Returns column 0 of the first row, or an empty string when there are no rows or columns or
     * the query throws SQLException or IllegalArgumentException, which is logged at debug level.
     */
    private String singleValueFromQuery(SQLiteDatabase db, String sql) {
        String value = "";

        try {
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                        cursor.moveToFirst();
                        value = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (SQLException | IllegalArgumentException e) {
            Log.debug("singleValueFromQuery()", e);
        }

        return value;
    }

    /**
     * A second call does nothing because the handle is nulled after closing.
     */
    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public synchronized SQLiteDatabase get() {
        return mDatabase;
    }

    public int getTableVersion(String table) {
        return versionTable.getTableVersion(table);
    }

    public int setTableVersion(String table, int level) {
        return versionTable.setTableVersion(table, level);
    }
}
