/* Stand-in for the Bukkit API. */
package org.bukkit.event.entity;
import org.bukkit.entity.Entity;
import org.bukkit.event.*;
public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Entity entity;
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public EntityPickupItemEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
