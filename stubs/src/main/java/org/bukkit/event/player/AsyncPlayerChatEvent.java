/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    /**
     * Final here; Bukkit lets listeners change the message and chat format.
     */
    private final String message;
    private final Set<Player> recipients;
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public AsyncPlayerChatEvent(Player who, String message, Set<Player> players) { super(who); this.message = message; recipients = players; }
    public String getMessage() { return message; }
    public Set<Player> getRecipients() { return recipients; }
}
