/* Stand-in for the Bukkit API. */
package org.bukkit.event.inventory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.*;
import org.bukkit.inventory.InventoryView;
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public InventoryClickEvent(InventoryView view, HumanEntity who) { this.view = view; this.who = who; }
    public InventoryView getView() { return view; }
    /**
     * Unlike Bukkit, returns the stored clicker, not the view's player.
     */
    public HumanEntity getWhoClicked() { return who; }
}
