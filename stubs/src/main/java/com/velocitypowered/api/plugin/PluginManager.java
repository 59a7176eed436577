// Stand-in for Velocity's PluginManager: the loaded plugins.
package com.velocitypowered.api.plugin;

import java.util.Collection;
import java.util.Optional;

public interface PluginManager {
    Collection<PluginContainer> getPlugins();

    Optional<PluginContainer> getPlugin(String id);
}
