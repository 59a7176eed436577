/* Stand-in for the Bukkit API. */
package org.bukkit;
import java.util.UUID;
import org.bukkit.entity.Player;
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    long getLastPlayed();
    Player getPlayer();
}
