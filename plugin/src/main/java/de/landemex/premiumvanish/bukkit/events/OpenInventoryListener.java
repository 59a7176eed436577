/*
 * Lets a vanished player right-click another player to open that player's inventory. The
 * interaction is cancelled first, so only the inventory opens. Clicks on non-players, clicks by
 * visible players and events already cancelled pass through.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * A vanished player right-clicking another player opens that player's inventory (view-only, see
 * PlayerInventoryModifyEventHandler).
 */
public class OpenInventoryListener implements Listener {

    private final PremiumVanish plugin;

    public OpenInventoryListener(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onRightClick(PlayerInteractEntityEvent e) {
        if (!(e.getRightClicked() instanceof Player)
                || !plugin.vanishStateMgr.isOnlineVanished(e.getPlayer().getUniqueId())) return;
        e.setCancelled(true);
        e.getPlayer().openInventory(((Player) e.getRightClicked()).getInventory());
    }
}
