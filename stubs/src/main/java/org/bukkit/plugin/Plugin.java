/* Stand-in for the Bukkit API. */
package org.bukkit.plugin;
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    java.io.File getDataFolder();
    org.bukkit.Server getServer();
    java.util.logging.Logger getLogger();
    boolean isEnabled();
}
