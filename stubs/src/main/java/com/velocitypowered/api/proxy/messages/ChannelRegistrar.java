// Stand-in for Velocity's ChannelRegistrar: plugin message channels the plugin uses.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(MinecraftChannelIdentifier... identifiers);
}
