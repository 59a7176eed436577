/*
 * Cancels item pickups by vanished players unless their pickup flag is on. The flag is kept on the
 * plugin's VanishPlayer record and toggled by the pickup sub-command. Pickups by non-players and
 * events already cancelled are left alone.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

public class GeneralEventHandler implements Listener {

    private final PremiumVanish plugin;

    public GeneralEventHandler(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickUp(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId()) && !plugin.getVanishPlayer(p).hasItemPickUps()) {
            e.setCancelled(true);
        }
    }
}
