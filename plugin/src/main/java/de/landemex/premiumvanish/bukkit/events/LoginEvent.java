/*
 * Connects PreLoginEvent's background load to JoinEvent. On login it takes the pending Future for
 * the player, waits up to PremiumVanish.LOADING_TIMEOUT_IN_SECONDS for the result and stores it by
 * UUID. JoinEvent later removes it through takeLoaded.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Waits a bounded time for the state PreLoginEvent loads and keeps it for JoinEvent.
 */
public class LoginEvent implements Listener {

    private final PremiumVanish plugin;
    private final Map<UUID, boolean[]> loaded = new ConcurrentHashMap<>();

    public LoginEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Clearing first stops a join from picking up a result left by an earlier login that never
        // joined.
        loaded.remove(uuid); // left by a login that did not join
        Future<boolean[]> loading = plugin.preLoginEvent.takeLoading(uuid);
        // With no pending load for this UUID nothing is stored, so the player joins visible.
        if (loading == null) return;
        try {
            // get blocks the login for up to the timeout. On timeout the Future was already
            // removed, so no one collects its result later.
            loaded.put(uuid, loading.get(PremiumVanish.LOADING_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS));
        } catch (TimeoutException ex) {
            plugin.log(Level.WARNING, "Loading the vanish state of " + e.getPlayer().getName() + " took longer than "
                    + PremiumVanish.LOADING_TIMEOUT_IN_SECONDS + " seconds; the player joins visible");
        } catch (InterruptedException | ExecutionException ex) {
            plugin.log(Level.WARNING, "Failed to load the vanish state of " + e.getPlayer().getName()
                    + "; the player joins visible: " + ex);
        }
    }

    /**
     * @return {vanished, itemPickUps}, or null when nothing was loaded in time
     */
    public boolean[] takeLoaded(UUID uuid) {
        return loaded.remove(uuid);
    }
}
