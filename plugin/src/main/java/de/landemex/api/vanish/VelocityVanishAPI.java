package de.landemex.api.vanish;

import de.landemex.premiumvanish.velocity.PremiumVanishVelocity;

/**
 * The access point other Velocity plugins use; set once the plugin has started.
 */
public final class VelocityVanishAPI {

    private static PremiumVanishVelocity plugin;

    private VelocityVanishAPI() {
    }

    public static void setPlugin(PremiumVanishVelocity plugin) {
        VelocityVanishAPI.plugin = plugin;
    }
}
