/*
 * Builds the three BukkitConfigFile objects and stores each wrapper and its live configuration in
 * the main plugin's public fields. It then compares the ConfigVersion and MessagesVersion values
 * against the plugin version. An outdated file only causes a warning; it is not rewritten.
 */
package de.landemex.premiumvanish.common.config;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.VersionMgr;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Creates and loads config.yml, messages.yml and playerdata.yml into the main class.
 */
public class ConfigMgr {

    private final PremiumVanish plugin;

    public ConfigMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    /**
     * An IOException from one file stops the chain, so the files after it are not set up;
     * playerdata.yml gets no version check.
     */
    public void prepareFiles() throws IOException {
        plugin.settingsFile = new BukkitConfigFile(plugin, "config.yml");
        plugin.settings = plugin.settingsFile.getConfig();
        plugin.messagesFile = new BukkitConfigFile(plugin, "messages.yml");
        plugin.messages = plugin.messagesFile.getConfig();
        plugin.playerDataFile = new BukkitConfigFile(plugin, "playerdata.yml");
        plugin.playerData = plugin.playerDataFile.getConfig();
        checkVersion(plugin.settings, "ConfigVersion", "config.yml", PremiumVanish.NON_REQUIRED_SETTING_UPDATES);
        checkVersion(plugin.messages, "MessagesVersion", "messages.yml", PremiumVanish.NON_REQUIRED_MESSAGE_UPDATES);
    }

    private void checkVersion(FileConfiguration config, String key, String name, String[] nonRequiredUpdates) {
        // Defaults are set on the config, so a file without this key reads the bundled copy's
        // version instead of null.
        String version = config.getString(key);
        String pluginVersion = plugin.getDescription().getVersion();
        // Warns only when a version exists, compares lower than the plugin's version, and is not
        // in the list of updates that need no new entries. Example: file 2.7.0, plugin 2.8.0,
        // 2.7.0 not listed, gives a warning.
        if (version != null && VersionMgr.compareVersions(version, pluginVersion) < 0
                && !Arrays.asList(nonRequiredUpdates).contains(version)) {
            plugin.log(Level.WARNING, "Your " + name + " (version " + version + ") is outdated for PremiumVanish "
                    + pluginVersion + "; missing entries use their defaults. Delete it to get a new one.");
        }
    }
}
