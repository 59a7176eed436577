/*
 * Opens the shared SQL database for the Bukkit side when MySQL.Enable is set and stores it in
 * plugin.database. It starts table creation with a handler that logs failures. A failed connection
 * disables the plugin.
 */
package de.landemex.premiumvanish.common.database;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.logging.Level;

/**
 * Connects to the database when MySQL is enabled in config.yml.
 */
public class DatabaseMgr {

    private final PremiumVanish plugin;

    public DatabaseMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false when the connection failed; the plugin has then disabled itself.
     */
    public boolean prepareDatabase() {
        // With MySQL off this returns true without touching plugin.database.
        if (!plugin.settings.getBoolean("MySQL.Enable")) return true;
        try {
            plugin.database = new SQLDatabase(setting("Ip"), setting("Port"), setting("Database"), setting("User"),
                    setting("Password"), plugin, !plugin.settings.getBoolean("MySQL.BasicDatabaseConnector"), 5,
                    setting("CustomURI"));
        } catch (DatabaseException e) {
            plugin.log(Level.SEVERE, "Failed to connect to the database, check MySQL in config.yml: " + e.getMessage());
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return false;
        }
        // Runs asynchronously, so this returns true before the table is ready; a table failure is
        // only logged.
        SQLCmds.prepareTables(e -> plugin.log(Level.SEVERE, "Failed to prepare the database table: "
                + e.getMessage()), plugin);
        return true;
    }

    private String setting(String key) {
        // Missing keys give "" and numbers give their text, e.g. Port 3306 becomes "3306".
        return String.valueOf(plugin.settings.get("MySQL." + key, ""));
    }
}
