/*
 * Cancels every PHYSICAL interaction by a vanished player, which covers the plates and farmland
 * the class comment names. Left and right clicks are not PHYSICAL and pass through; already
 * cancelled events are checked too, since ignoreCancelled is not set.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * A vanished player triggers no pressure plate and tramples no farmland.
 */
public class PlayerBlockModifyEventHandler implements Listener {

    private final PremiumVanish plugin;

    public PlayerBlockModifyEventHandler(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPhysicalInteract(PlayerInteractEvent e) {
        if (e.getAction() == Action.PHYSICAL && plugin.vanishStateMgr.isOnlineVanished(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }
}
