/*
 * Cleans up when a player leaves. For a vanished player it drops the quit message, removes the
 * player from the online vanished set without the normal state change, and unhides them for every
 * viewer. For every player it then discards the VanishPlayer record, the PlayerHider entry and the
 * action bar.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.visibility.hiders.PlayerHider;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.EventExecutor;

public class QuitEvent implements Listener, EventExecutor {

    private final PremiumVanish plugin;

    public QuitEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Listener listener, Event event) {
        if (!(event instanceof PlayerQuitEvent)) return;
        PlayerQuitEvent e = (PlayerQuitEvent) event;
        Player p = e.getPlayer();
        if (plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId())) {
            e.setQuitMessage(null);
            // Not setOnlineVanishedState: that would tell the proxy the player reappeared
            Set<UUID> online = new HashSet<>(plugin.vanishStateMgr.getOnlineVanishedPlayers());
            online.remove(p.getUniqueId());
            plugin.vanishStateMgr.setOnlineVanishedPlayers(online);
            // The server keeps a player hidden by UUID after it left; undo it so it can come back visible
            for (Player viewer : Bukkit.getOnlinePlayers()) plugin.visibilityChanger.getHider().setHidden(p, viewer, false);
        }
        plugin.removeVanishPlayer(plugin.getVanishPlayer(p));
        PlayerHider.removePlayer(p);
        plugin.actionbarMgr.removeActionBar(p);
    }
}
