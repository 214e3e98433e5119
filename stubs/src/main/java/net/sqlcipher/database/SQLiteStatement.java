/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands on to
 * android.database.sqlite.SQLiteStatement (README, "Stand-ins").
 */
package net.sqlcipher.database;

/** A compiled statement, run again with new bindings. */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    /** Returns the new row's id, or -1. */
    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.toCipherException(e);
        }
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void close() {
        statement.close();
    }
}
