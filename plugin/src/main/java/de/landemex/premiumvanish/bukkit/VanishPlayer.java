/*
 * Per-player record holding a pickup flag and two cached permission levels, read through the
 * plugin's getLayeredPermissionLevel for "use" and "see". The constructor fills the cache, and
 * refreshPermissionLevels has to be called again before later permission changes show in the
 * getters.
 */
package de.landemex.premiumvanish.bukkit;

import org.bukkit.entity.Player;

/**
 * What the plugin keeps about an online player: item pickups and the cached permission levels.
 */
public class VanishPlayer {

    private final Player player;
    private final PremiumVanish plugin;
    /**
     * volatile, so a write on one thread is visible to reads on other threads without locking.
     */
    private volatile boolean itemPickUps;
    private int usePermissionLevel, seePermissionLevel;

    public VanishPlayer(Player player, PremiumVanish plugin, boolean itemPickUps) {
        this.player = player;
        this.plugin = plugin;
        this.itemPickUps = itemPickUps;
        refreshPermissionLevels();
    }

    public Player getPlayer() {
        return player;
    }

    public boolean hasItemPickUps() {
        return itemPickUps;
    }

    public void setItemPickUps(boolean itemPickUps) {
        this.itemPickUps = itemPickUps;
    }

    public int getUsePermissionLevel() {
        return usePermissionLevel;
    }

    public int getSeePermissionLevel() {
        return seePermissionLevel;
    }

    public void refreshPermissionLevels() {
        usePermissionLevel = plugin.getLayeredPermissionLevel(player, "use");
        seePermissionLevel = plugin.getLayeredPermissionLevel(player, "see");
    }
}
