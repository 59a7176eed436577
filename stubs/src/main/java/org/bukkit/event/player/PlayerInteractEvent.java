/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    /**
     * A plain flag; Bukkit denies block and item use.
     */
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public PlayerInteractEvent(Player who, Action action) { super(who); this.action = action; }
    public Action getAction() { return action; }
}
