/*
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseErrorHandler (README, "Stand-ins").
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/** Told when the database file is found corrupt. */
public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
