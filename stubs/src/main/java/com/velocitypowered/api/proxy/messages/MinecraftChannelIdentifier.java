// Stand-in for Velocity's MinecraftChannelIdentifier: a plugin message channel "namespace:name".
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        return new MinecraftChannelIdentifier(identifier);
    }

    public String getId() {
        return id;
    }
}
