package de.landemex.api.vanish;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

/**
 * Fired on the proxy when a server reports that a player reappeared.
 */
public class BungeePlayerShowEvent extends Event {

    private final ProxiedPlayer player;

    public BungeePlayerShowEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
