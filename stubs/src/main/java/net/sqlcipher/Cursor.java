/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the platform cursor under SQLCipher's name
 * (README, "Stand-ins").
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
