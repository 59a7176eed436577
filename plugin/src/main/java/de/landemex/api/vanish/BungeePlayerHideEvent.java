package de.landemex.api.vanish;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

/**
 * Fired on the proxy when a server reports that a player vanished.
 */
public class BungeePlayerHideEvent extends Event {

    private final ProxiedPlayer player;

    public BungeePlayerHideEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
