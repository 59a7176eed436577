/*
 * Writes a warning report for an unexpected exception. The report gives its message, the server
 * and plugin versions, every other installed plugin with its version, and the stack trace. If
 * building the report throws, both the original and the second exception are logged at SEVERE
 * instead.
 */
package de.landemex.premiumvanish.bukkit.utils;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static void logException(Throwable e, PremiumVanish plugin) {
        try {
            plugin.log(Level.WARNING, "Unknown exception occurred! Please report this issue!");
            plugin.log(Level.WARNING, "Message: " + e.getMessage());
            StringBuilder plugins = new StringBuilder();
            for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) {
                // This plugin is skipped here, since its version has its own line.
                if (other == plugin) continue;
                // The separator goes only between entries, giving e.g. "A v1, B v2".
                if (plugins.length() > 0) plugins.append(", ");
                plugins.append(other.getName()).append(" v").append(other.getDescription().getVersion());
            }
            plugin.log(Level.WARNING, "ServerVersion: " + plugin.getServer().getName() + " "
                    + plugin.getServer().getVersion());
            plugin.log(Level.WARNING, "PluginVersion: " + plugin.getDescription().getVersion());
            plugin.log(Level.WARNING, "ServerPlugins: " + plugins);
            plugin.log(Level.WARNING, "StackTrace: ", e);
            plugin.log(Level.WARNING, "Please include this information if you report the issue.");
        } catch (Exception secondException) {
            plugin.log(Level.SEVERE, "Failed to print details of an exception:", e);
            plugin.log(Level.SEVERE, "Second exception:", secondException);
        }
    }
}
