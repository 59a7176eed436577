// Stand-in for Velocity's PluginDescription: id, name and version from the plugin's descriptor.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    String getId();

    Optional<String> getName();

    Optional<String> getVersion();
}
