/*
 * Turns vanish on and off for a player. It stores the state, updates the online state, applies the
 * hider towards every online viewer, and adds or removes the action bar, the scoreboard and the
 * message. updateVisibility rebuilds a player's pairs after permissions may have changed.
 */
package de.landemex.premiumvanish.bukkit.visibility;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.visibility.hiders.PlayerHider;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Vanishes and shows players through the selected hider.
 */
public class VisibilityChanger {

    private final PlayerHider hider;
    private final PremiumVanish plugin;

    public VisibilityChanger(PlayerHider hider, PremiumVanish plugin) {
        this.hider = hider;
        this.plugin = plugin;
    }

    public PlayerHider getHider() {
        return hider;
    }

    public void hidePlayer(Player p) {
        // The state is set before hiding, so the player already counts as vanished when the hider,
        // scoreboard and message run.
        setState(p, true);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!plugin.hasPermissionToSee(viewer, p)) hider.setHidden(p, viewer, true);
        }
        // The action bar uses the same setting that starts its refresh task.
        if (plugin.settings.getBoolean("MessageOptions.DisplayActionBar")) plugin.actionbarMgr.addActionBar(p);
        plugin.scoreboardMgr.getScoreboard(p);
        plugin.sendMessage(p, "OnVanish");
    }

    public void showPlayer(Player p) {
        setState(p, false);
        // Shows the player to every online viewer regardless of permission, undoing all of its
        // pairs.
        for (Player viewer : Bukkit.getOnlinePlayers()) hider.setHidden(p, viewer, false);
        plugin.actionbarMgr.removeActionBar(p);
        plugin.scoreboardMgr.removeScoreboard(p);
        plugin.sendMessage(p, "OnReappear");
    }

    /**
     * Hides or shows the player unless it already is in that state.
     */
    public void setVanished(Player p, boolean vanish) {
        // Returns early when the player is already in the requested state, so the store writes and
        // messages are not repeated.
        if (plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId()) == vanish) return;
        if (vanish) hidePlayer(p);
        else showPlayer(p);
    }

    /**
     * Re-evaluates the player's pairs as viewer and as vanished player, e.g. after a world change.
     */
    public void updateVisibility(Player p) {
        for (UUID uuid : plugin.vanishStateMgr.getOnlineVanishedPlayers()) {
            Player vanished = Bukkit.getPlayer(uuid);
            // As a viewer, p is hidden from each online vanished player exactly when it may not
            // see that player, and shown otherwise.
            if (vanished != null) hider.setHidden(vanished, p, !plugin.hasPermissionToSee(p, vanished));
        }
        // Only a vanished p needs its own pairs rebuilt towards every viewer.
        if (!plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId())) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            hider.setHidden(p, viewer, !plugin.hasPermissionToSee(viewer, p));
        }
    }

    private void setState(Player p, boolean vanished) {
        storeState(p.getUniqueId(), p.getName(), vanished);
        // The stored state is written first, then the online state.
        plugin.vanishStateMgr.setOnlineVanishedState(p.getUniqueId(), vanished);
    }

    /**
     * Stores the state of a player, online or not; a failure is logged.
     */
    public void storeState(UUID uuid, String name, boolean vanished) {
        // A store failure is only logged, and setState still changes the online state afterwards.
        plugin.vanishStateMgr.setStateVanished(uuid, name, vanished, e -> plugin.log(Level.WARNING,
                "Failed to store the vanish state of " + name + ": " + e.getMessage()), null);
    }
}
