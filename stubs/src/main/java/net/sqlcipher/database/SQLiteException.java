/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (README, "Stand-ins").
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/** SQLite reported an error. */
public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
