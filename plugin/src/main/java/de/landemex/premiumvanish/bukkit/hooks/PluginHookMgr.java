/*
 * Registers a PlaceholderAPI expansion, but only when that plugin is enabled. Its requests are
 * answered from the vanish state and from the proxy counts the plugin holds. The local player
 * count helper is package-visible so the ServerListPlus hook can reuse it.
 */
package de.landemex.premiumvanish.bukkit.hooks;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI: %premiumvanish_isvanished%, %premiumvanish_playercount% (online without vanished),
 * %premiumvanish_bungeeplayercount% and %premiumvanish_bungeeplayercount_SERVER% (the proxy's counts).
 */
public class PluginHookMgr {

    public PluginHookMgr(PremiumVanish plugin) {
        if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new Expansion(plugin).register();
        }
    }

    /**
     * Counts online players who are not vanished, e.g. 5 online with 2 vanished gives 3. While
     * vanishStateMgr is still null, every online player is counted.
     */
    static int getPlayerCountWithoutVanished(PremiumVanish plugin) {
        int count = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.vanishStateMgr == null || !plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId())) count++;
        }
        return count;
    }

    private static class Expansion extends PlaceholderExpansion {

        private final PremiumVanish plugin;

        Expansion(PremiumVanish plugin) {
            this.plugin = plugin;
        }

        @Override
        public String getIdentifier() {
            return "premiumvanish";
        }

        @Override
        public String getAuthor() {
            // Joins the authors with commas, so two authors become "A, B".
            return String.join(", ", plugin.getDescription().getAuthors());
        }

        @Override
        public String getVersion() {
            return plugin.getDescription().getVersion();
        }

        @Override
        public String onPlaceholderRequest(Player p, String identifier) {
            if (identifier.equals("isvanished")) {
                // Without a player there is no vanish state to report, so null is returned.
                return p == null ? null : String.valueOf(plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId()));
            }
            if (identifier.equals("playercount")) return String.valueOf(getPlayerCountWithoutVanished(plugin));
            if (identifier.equals("bungeeplayercount")) return String.valueOf(plugin.globalPlayerCountWithoutVanished);
            if (identifier.startsWith("bungeeplayercount_")) {
                // The text after bungeeplayercount_ is the server name, so bungeeplayercount_lobby
                // looks up lobby. A server missing from the map yields 0.
                return String.valueOf(plugin.serverPlayerCountWithoutVanishedMap
                        .getOrDefault(identifier.substring("bungeeplayercount_".length()), 0));
            }
            // Any other identifier gets null.
            return null;
        }
    }
}
