/*
 * During the asynchronous pre-login, starts a background load of the player's stored vanish state
 * and pickup flag, and keeps its Future by UUID until LoginEvent takes it. With MySQL it first
 * updates the stored player information, then reads the pickup flag from the database. Otherwise
 * the flag comes from the player data file, with InvisibilityFeatures.DefaultPickUpItemsOption as
 * the fallback.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.common.database.LoginDatabaseActions;
import de.landemex.premiumvanish.common.database.SQLCmds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Starts loading the stored vanish state and item pickups of a joining player; LoginEvent takes the result.
 */
public class PreLoginEvent implements Listener {

    private final PremiumVanish plugin;
    // value: {vanished, itemPickUps}
    private final Map<UUID, Future<boolean[]>> loading = new ConcurrentHashMap<>();

    public PreLoginEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        UUID uuid = e.getUniqueId();
        String name = e.getName();
        // put replaces any earlier pending load for the same UUID, so only the newest one is
        // waited for.
        loading.put(uuid, plugin.callAsyncMethod(() -> {
            if (plugin.useMySQL) LoginDatabaseActions.updateInformation(uuid, name, plugin);
            boolean itemPickUps = plugin.useMySQL ? SQLCmds.hasItemPickUpsEnabled(uuid, plugin)
                    : plugin.playerData.getBoolean("PlayerData." + uuid + ".itemPickUps",
                    plugin.settings.getBoolean("InvisibilityFeatures.DefaultPickUpItemsOption"));
            // The order is fixed: index 0 is vanished and index 1 is pickups, as LoginEvent
            // documents and JoinEvent reads.
            return new boolean[]{plugin.vanishStateMgr.isStateVanished(uuid), itemPickUps};
        }));
    }

    public Future<boolean[]> takeLoading(UUID uuid) {
        return loading.remove(uuid);
    }
}
