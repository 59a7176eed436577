/*
 * Holds the statements on the player data table, keyed by the UUID string. Apart from table
 * creation, reads and writes go through run. run takes plugin.getDatabase(), uses a pooled
 * connection or locks the single shared one, prepares the SQL and passes the statement to a
 * StatementAction. SQLExceptions come out as DatabaseException, and each call blocks its thread.
 * The flag getters map a missing row or SQL NULL to null, which the public methods turn into false
 * or a config default. Writes use INSERT ... ON DUPLICATE KEY UPDATE, so the first write for a
 * UUID creates its row.
 */
package de.landemex.premiumvanish.common.database;

import de.landemex.premiumvanish.common.PremiumVanishPlugin;
import de.landemex.premiumvanish.common.utils.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The statements on the player data table. Values are always bound as parameters.
 */
public final class SQLCmds {

    public static final String TABLE = "premiumvanish_playerdata";

    private SQLCmds() {
    }

    /**
     * Like a Function that may throw SQLException, which run then wraps.
     */
    @FunctionalInterface
    private interface StatementAction<T> {
        T apply(PreparedStatement statement) throws SQLException;
    }

    public static void prepareTables(ExceptionHandler exceptionHandler, PremiumVanishPlugin plugin) {
        // CREATE TABLE IF NOT EXISTS leaves an existing table and its rows alone. ItemPickUps has
        // no default, so NULL there means no stored choice.
        plugin.getDatabase().executeUpdatesAsync(Collections.singletonList(
                "CREATE TABLE IF NOT EXISTS " + TABLE + " (UUID VARCHAR(36) NOT NULL PRIMARY KEY, "
                        + "Name VARCHAR(16), Vanished TINYINT(1) NOT NULL DEFAULT 0, ItemPickUps TINYINT(1), "
                        + "NetworkVanish TINYINT(1) NOT NULL DEFAULT 0)"), exceptionHandler);
    }

    public static Set<UUID> getVanishedUUIDs(PremiumVanishPlugin plugin) {
        // Returns a new mutable set, empty when no row has Vanished set.
        return run(plugin, "SELECT UUID FROM " + TABLE + " WHERE Vanished = ?", statement -> {
            statement.setBoolean(1, true);
            Set<UUID> uuids = new HashSet<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) uuids.add(UUID.fromString(resultSet.getString(1)));
            }
            return uuids;
        });
    }

    public static boolean isVanished(UUID uuid, PremiumVanishPlugin plugin) {
        Boolean vanished = getFlag(uuid, "Vanished", plugin);
        // A missing row or a NULL both count as not vanished.
        return vanished != null && vanished;
    }

    /**
     * Without a stored choice the player gets InvisibilityFeatures.DefaultPickUpItemsOption.
     */
    public static boolean hasItemPickUpsEnabled(UUID uuid, PremiumVanishPlugin plugin) {
        Boolean itemPickUps = getFlag(uuid, "ItemPickUps", plugin);
        // Example: no row or NULL uses the config default; a stored 0 gives false even if the
        // default is true.
        return itemPickUps != null ? itemPickUps
                : plugin.getConfigBoolean("InvisibilityFeatures.DefaultPickUpItemsOption");
    }

    public static boolean hasNetworkVanish(UUID uuid, PremiumVanishPlugin plugin) {
        Boolean networkVanish = getFlag(uuid, "NetworkVanish", plugin);
        return networkVanish != null && networkVanish;
    }

    public static void setVanished(UUID uuid, String name, boolean vanished, PremiumVanishPlugin plugin) {
        // Passes the real name, so this write also stores or refreshes Name.
        setFlag(uuid, name, "Vanished", vanished, plugin);
    }

    public static void setItemPickUps(UUID uuid, boolean itemPickUps, PremiumVanishPlugin plugin) {
        setFlag(uuid, null, "ItemPickUps", itemPickUps, plugin);
    }

    public static void setNetworkVanish(UUID uuid, boolean networkVanish, PremiumVanishPlugin plugin) {
        setFlag(uuid, null, "NetworkVanish", networkVanish, plugin);
    }

    public static void updateName(UUID uuid, String name, PremiumVanishPlugin plugin) {
        // A new row gets only UUID and Name, and the flags take their defaults: Vanished 0,
        // NetworkVanish 0, ItemPickUps NULL. On an existing row only Name changes. Name is bound
        // twice, once for the insert and once for the update.
        run(plugin, "INSERT INTO " + TABLE + " (UUID, Name) VALUES (?, ?) ON DUPLICATE KEY UPDATE Name = ?",
                statement -> {
                    statement.setString(1, uuid.toString());
                    statement.setString(2, name);
                    statement.setString(3, name);
                    return statement.executeUpdate();
                });
    }

    private static Boolean getFlag(UUID uuid, String column, PremiumVanishPlugin plugin) {
        // column is placed in the SQL text rather than bound; each caller in this class passes a
        // literal column name.
        return run(plugin, "SELECT " + column + " FROM " + TABLE + " WHERE UUID = ?", statement -> {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) return null;
                boolean value = resultSet.getBoolean(1);
                // getBoolean returns false for SQL NULL, so wasNull separates a stored NULL from a
                // stored 0. Result: no row gives null, NULL gives null, otherwise the stored
                // value.
                return resultSet.wasNull() ? null : value;
            }
        });
    }

    /**
     * Inserts the row when it is missing; a null name leaves the stored name as it is.
     */
    private static void setFlag(UUID uuid, String name, String column, boolean value, PremiumVanishPlugin plugin) {
        // Example: setItemPickUps on an unknown UUID inserts Name NULL, ItemPickUps 1, Vanished 0
        // and NetworkVanish 0. On an existing row, COALESCE keeps the old Name when parameter 4 is
        // null.
        run(plugin, "INSERT INTO " + TABLE + " (UUID, Name, " + column + ") VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE Name = COALESCE(?, Name), " + column + " = ?", statement -> {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setBoolean(3, value);
            statement.setString(4, name);
            statement.setBoolean(5, value);
            return statement.executeUpdate();
        });
    }

    /**
     * Runs one prepared statement; a pooled connection is returned afterwards, the single shared
     * connection is used under the database lock.
     */
    private static <T> T run(PremiumVanishPlugin plugin, String sql, StatementAction<T> action) {
        SQLDatabase database = plugin.getDatabase();
        if (database == null) throw new DatabaseException("No database");
        // The lock is taken before getConnection, so only one thread at a time uses the single
        // shared connection.
        if (!database.isPool()) database.lock.lock();
        // Declared outside the try so finally can close it; it stays null if getConnection throws.
        Connection connection = null;
        try {
            connection = database.getConnection();
            // try-with-resources closes the statement before finally releases the connection or
            // the lock.
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                return action.apply(statement);
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped; runtime exceptions from the action pass through
            // unchanged, and finally still runs.
            throw new DatabaseException(e);
        } finally {
            if (database.isPool()) {
                try {
                    // A close failure is swallowed so it cannot replace the result or the
                    // exception already in flight.
                    if (connection != null) connection.close();
                } catch (SQLException ignored) {
                }
            } else {
                // Unlocking in finally frees the lock on every path, including exceptions.
                database.lock.unlock();
            }
        }
    }
}
