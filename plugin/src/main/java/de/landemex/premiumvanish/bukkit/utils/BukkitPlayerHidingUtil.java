/*
 * Hides or shows one player for one viewer. On servers where VersionMgr reports 1.19.3 or higher
 * it uses the Bukkit overloads that take this plugin as an argument; otherwise it uses the older
 * overloads without one.
 */
package de.landemex.premiumvanish.bukkit.utils;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.entity.Player;

public class BukkitPlayerHidingUtil {

    private BukkitPlayerHidingUtil() {
    }

    public static void hidePlayer(Player hiddenPlayer, Player viewer, PremiumVanish vanish) {
        // Both methods branch on the same test, so a show uses the same overload kind as the hide
        // before it.
        if (isNewPlayerHidingAPIActivated(vanish)) {
            viewer.hidePlayer(vanish, hiddenPlayer);
        } else {
            viewer.hidePlayer(hiddenPlayer);
        }
    }

    public static void showPlayer(Player shownPlayer, Player viewer, PremiumVanish vanish) {
        if (isNewPlayerHidingAPIActivated(vanish)) {
            viewer.showPlayer(vanish, shownPlayer);
        } else {
            viewer.showPlayer(shownPlayer);
        }
    }

    public static boolean isNewPlayerHidingAPIActivated(PremiumVanish vanish) {
        // the plugin-based hiding API is used on 1.19.3+
        return vanish.versionMgr.is_1_19_3_OrHigher();
    }
}
