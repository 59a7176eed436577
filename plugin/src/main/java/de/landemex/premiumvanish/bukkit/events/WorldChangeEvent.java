/*
 * On every world change, refreshes the player's cached permission levels and then rebuilds its
 * hidden pairs, both as a viewer of vanished players and as a vanished player itself.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/**
 * Permissions may differ per world: refreshes the cached levels and the player's pairs.
 */
public class WorldChangeEvent implements Listener {

    private final PremiumVanish plugin;

    public WorldChangeEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        plugin.getVanishPlayer(e.getPlayer()).refreshPermissionLevels();
        // This runs after the refresh, so the pairs are rebuilt with the refreshed levels.
        plugin.visibilityChanger.updateVisibility(e.getPlayer());
    }
}
