/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteConstraintException (README,
 * "Stand-ins").
 */
package net.sqlcipher.database;

/** A constraint (unique, not null, primary key, ...) was violated. */
public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
