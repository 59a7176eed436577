/*
 * Hides a player through the server's own hiding via BukkitPlayerHidingUtil, which covers both
 * game and tab. For that reason, showing in tab or in game is not supported.
 */
package de.landemex.premiumvanish.bukkit.visibility.hiders;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.BukkitPlayerHidingUtil;

import org.bukkit.entity.Player;

/**
 * Hides through the server's own player hiding, in game and in tab.
 */
public class PreventionHider extends PlayerHider {

    public PreventionHider(PremiumVanish plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Prevention";
    }

    @Override
    public boolean supportsShowInTab() {
        return false;
    }

    @Override
    public boolean supportsHideInTab() {
        return true;
    }

    @Override
    public boolean supportsShowInGame() {
        return false;
    }

    @Override
    public boolean setHidden(Player player, Player viewer, boolean hidden, boolean showInTab) {
        // The pair is recorded first. An unchanged pair returns false and sends nothing, e.g.
        // hiding an already hidden player a second time.
        if (!super.setHidden(player, viewer, hidden, showInTab)) return false;
        if (hidden) BukkitPlayerHidingUtil.hidePlayer(player, viewer, plugin);
        else BukkitPlayerHidingUtil.showPlayer(player, viewer, plugin);
        return true;
    }
}
