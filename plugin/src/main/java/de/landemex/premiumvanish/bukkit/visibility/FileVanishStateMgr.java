/*
 * Stores each player's vanish flag in playerData under PlayerData.<uuid>.vanished and saves the
 * file on every change.
 */
package de.landemex.premiumvanish.bukkit.visibility;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.common.utils.ExceptionHandler;
import de.landemex.premiumvanish.common.visibility.VanishStateMgr;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Keeps the stored vanish state in playerdata.yml.
 */
public class FileVanishStateMgr extends VanishStateMgr {

    private final PremiumVanish plugin;

    public FileVanishStateMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isStateVanished(UUID uuid) {
        // A UUID that was never stored reads as false.
        return plugin.playerData.getBoolean("PlayerData." + uuid + ".vanished");
    }

    @Override
    public void setStateVanished(UUID uuid, String name, boolean vanished,
                                 @Nullable ExceptionHandler exceptionHandler, @Nullable Runnable afterwards) {
        plugin.playerData.set("PlayerData." + uuid + ".vanished", vanished);
        // The file is saved on each call before afterwards runs, so the callback runs after the
        // save.
        plugin.playerDataFile.save();
        if (afterwards != null) afterwards.run();
    }
}
