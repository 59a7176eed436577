/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;
import java.util.UUID;
import org.bukkit.event.Event;
/**
 * Unlike Bukkit, logins cannot be disallowed.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final UUID uniqueId;
    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) { this.name = name; this.uniqueId = uniqueId; }
    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
}
