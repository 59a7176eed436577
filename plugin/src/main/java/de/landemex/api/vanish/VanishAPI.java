package de.landemex.api.vanish;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

/**
 * Entry point for other plugins on the game server; holds the running plugin.
 */
public class VanishAPI {

    private static PremiumVanish plugin;

    private VanishAPI() {
    }

    public static void setPlugin(PremiumVanish plugin) {
        VanishAPI.plugin = plugin;
    }
}
