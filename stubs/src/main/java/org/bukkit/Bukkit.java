/* Stand-in for the Bukkit API. */
package org.bukkit;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    /**
     * Replaces any server already set, unlike Bukkit, which throws UnsupportedOperationException
     * on a second call.
     */
    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static Logger getLogger() { return Logger.getLogger("Minecraft"); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
