/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (README, "Stand-ins").
 */
package net.sqlcipher.database;

/** Called around the keying of a database; in this stand-in both run right after opening. */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
