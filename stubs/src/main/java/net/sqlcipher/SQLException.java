/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (README, "Stand-ins").
 */
package net.sqlcipher;

/** An SQL statement failed. */
public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
