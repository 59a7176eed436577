// Stand-in for Velocity's RegisteredServer: a backend server known to the proxy.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.util.Collection;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    /** Sent through a player connected there; false when there is none. */
    boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data);
}
