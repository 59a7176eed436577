/* Stand-in for the Bukkit/Spigot/Paper API. */
package org.bukkit.entity;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void hidePlayer(Player player);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    int getPing();
    void setScoreboard(Scoreboard scoreboard);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    @Override Spigot spigot();
    abstract class Spigot extends CommandSender.Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
