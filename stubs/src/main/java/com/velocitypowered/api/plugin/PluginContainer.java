// Stand-in for Velocity's PluginContainer: one loaded plugin.
package com.velocitypowered.api.plugin;

public interface PluginContainer {
    PluginDescription getDescription();
}
