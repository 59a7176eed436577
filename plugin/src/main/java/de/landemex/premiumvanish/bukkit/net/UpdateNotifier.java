/*
 * Registers itself as a join listener when constructed. It sends UpdateAvailable to each joining
 * player with pv.notify, but only after the version check has set requiresUpdate.
 */
package de.landemex.premiumvanish.bukkit.net;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells joining players with pv.notify that an update was found.
 */
public class UpdateNotifier implements Listener {

    private final PremiumVanish plugin;

    public UpdateNotifier(PremiumVanish plugin) {
        this.plugin = plugin;
        // Because registration happens here, constructing the object is all that is needed to
        // start listening.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (plugin.requiresUpdate && e.getPlayer().hasPermission("pv.notify")) {
            plugin.sendMessage(e.getPlayer(), "UpdateAvailable");
        }
    }
}
