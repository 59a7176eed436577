/*
 * Unchecked exception for database failures, carrying a message or the exception it wraps.
 */
package de.landemex.premiumvanish.common.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
