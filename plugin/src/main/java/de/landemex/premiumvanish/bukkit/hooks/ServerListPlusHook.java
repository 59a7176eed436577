/*
 * Registers a dynamic ServerListPlus placeholder. It replaces %premiumvanish_playercount% with the
 * number of online players who are not vanished, counted anew on each replacement through
 * PluginHookMgr.
 */
package de.landemex.premiumvanish.bukkit.hooks;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import net.minecrell.serverlistplus.core.replacement.LiteralPlaceholder;
import net.minecrell.serverlistplus.core.replacement.ReplacementManager;
import net.minecrell.serverlistplus.core.status.StatusResponse;

/**
 * Adds %premiumvanish_playercount% (online players without the vanished ones) to ServerListPlus.
 */
public class ServerListPlusHook {

    private static final String PLACEHOLDER = "%premiumvanish_playercount%";

    private final PremiumVanish plugin;

    public ServerListPlusHook(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public void registerPlaceholders() {
        ReplacementManager.getDynamic().add(new LiteralPlaceholder(PLACEHOLDER) {
            @Override
            public String replace(StatusResponse response, String s) {
                // String.replace substitutes every occurrence, so a text that uses the placeholder
                // twice gets the number twice.
                return s.replace(PLACEHOLDER, String.valueOf(PluginHookMgr.getPlayerCountWithoutVanished(plugin)));
            }
        });
    }
}
