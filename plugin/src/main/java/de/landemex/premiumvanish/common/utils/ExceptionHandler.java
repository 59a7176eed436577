/*
 * Callback that receives a DatabaseException from asynchronous database work.
 */
package de.landemex.premiumvanish.common.utils;

import de.landemex.premiumvanish.common.database.DatabaseException;

@FunctionalInterface
public interface ExceptionHandler {

    void handle(DatabaseException exception);
}
