/*
 * Cancels inventory clicks by a vanished player while the top inventory of the open view is a
 * player inventory held by someone else, which is what OpenInventoryListener opens. Clicks in
 * their own inventory, or in containers that are not player inventories, stay allowed.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * Another player's inventory opened by a vanished player is view-only.
 */
public class PlayerInventoryModifyEventHandler implements Listener {

    private final PremiumVanish plugin;

    public PlayerInventoryModifyEventHandler(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!plugin.vanishStateMgr.isOnlineVanished(e.getWhoClicked().getUniqueId())) return;
        if (e.getView().getTopInventory() instanceof PlayerInventory
                && ((PlayerInventory) e.getView().getTopInventory()).getHolder() != e.getWhoClicked()) {
            e.setCancelled(true);
        }
    }
}
