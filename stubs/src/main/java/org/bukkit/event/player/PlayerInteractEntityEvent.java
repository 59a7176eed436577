/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;
import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;
public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public PlayerInteractEntityEvent(Player who, Entity clicked) { super(who); this.clicked = clicked; }
    public Entity getRightClicked() { return clicked; }
}
