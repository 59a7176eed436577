/*
 * Keeps the UUIDs of players who get the action bar. Adding a player sends the bar once at once,
 * and sendActionBars resends it to each listed player who is online. An empty ActionBar message
 * sends nothing, and servers without action bar support are skipped quietly.
 */
package de.landemex.premiumvanish.bukkit.visibility;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionNotSupportedException;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Shows vanished players the ActionBar message; FeatureMgr refreshes it.
 */
public class ActionBarMgr {

    private final PremiumVanish plugin;
    /**
     * The set is concurrent because the executor task iterates it while players are added and
     * removed.
     */
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public ActionBarMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public void addActionBar(Player p) {
        players.add(p.getUniqueId());
        sendActionBar(p);
    }

    public void removeActionBar(Player p) {
        players.remove(p.getUniqueId());
    }

    public void sendActionBars() {
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            // Offline UUIDs stay in the set and are only skipped here.
            if (p != null) sendActionBar(p);
        }
    }

    private void sendActionBar(Player p) {
        String message = plugin.getMsg("ActionBar", p);
        // An empty message turns the bar off without any other setting.
        if (message.isEmpty()) return;
        try {
            plugin.versionMgr.getSpigotUtils().sendActionBar(p, plugin.replacePlaceholders(message));
        } catch (VersionNotSupportedException ignored) {
        }
    }
}
