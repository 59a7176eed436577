/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    /**
     * Final here; Bukkit lets listeners rewrite the command.
     */
    private final String message;
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public PlayerCommandPreprocessEvent(Player who, String message) { super(who); this.message = message; }
    public String getMessage() { return message; }
}
