/* Stand-in for the Bukkit/Spigot/Paper API. */
package org.bukkit.command;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;
public interface CommandSender extends Permissible {
    void sendMessage(String message);
    String getName();
    Spigot spigot();
    abstract class Spigot { public abstract void sendMessage(BaseComponent... components); }
}
