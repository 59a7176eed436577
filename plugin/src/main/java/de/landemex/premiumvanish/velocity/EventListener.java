/*
 * Velocity event handlers. On disconnect they drop the player's cached see and use levels. On a
 * server-list ping they lower the advertised online count by the number of tracked vanished
 * players who are still connected, unless AdjustPlayerCount (default true) is off. While counting,
 * they also clear the vanished state of tracked players who are gone.
 */
package de.landemex.premiumvanish.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EventListener {
    private final PremiumVanishVelocity plugin;

    public EventListener(PremiumVanishVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe(order = PostOrder.LAST)
    public void onPlayerLeave(DisconnectEvent event) {
        // With the cached levels removed, hasPermissionToSee recomputes them from permissions the
        // next time they are needed.
        plugin.playerVanishSeeLevelMap.remove(event.getPlayer().getUniqueId());
        plugin.playerVanishUseLevelMap.remove(event.getPlayer().getUniqueId());
    }


    @Subscribe(order = PostOrder.LATE)
    public void onPing(ProxyPingEvent event) {
        if (!plugin.getConfig().node("Configuration", "Features", "AdjustPlayerCount").getBoolean(true)) return;
        int vanishedPlayersOnline = 0;
        // The loop calls setOnlineVanishedState, so it walks a copy instead of the manager's
        // collection.
        List<UUID> uuids = new ArrayList<>(plugin.getVanishStateMgr().getOnlineVanishedPlayers());
        for (UUID onlineVanishedPlayer : uuids) {
            if (plugin.getServer().getPlayer(onlineVanishedPlayer).isPresent()) {
                ++vanishedPlayersOnline;
            } else {
                plugin.getVanishStateMgr().setOnlineVanishedState(onlineVanishedPlayer, false);
            }
        }
        int playersOnline = plugin.getServer().getPlayerCount();
        // Example: 20 connected with 3 of them vanished gives 17 in the ping response.
        playersOnline -= vanishedPlayersOnline;
        event.setPing(event.getPing().asBuilder().onlinePlayers(playersOnline).build());
    }
}
