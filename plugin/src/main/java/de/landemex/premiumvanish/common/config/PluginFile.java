package de.landemex.premiumvanish.common.config;

/**
 * A configuration file of the plugin.
 */
public interface PluginFile<T> {

    T getConfig();

    void save();
}
