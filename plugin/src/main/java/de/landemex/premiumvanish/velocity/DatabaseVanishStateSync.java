/*
 * Periodically reads the vanished UUIDs stored in the database and keeps only those whose players
 * are connected to this proxy. It hands that set to the vanish state manager and then pushes
 * refreshed per-server player counts to the backend servers. start must be called once to schedule
 * the repeating task.
 */
package de.landemex.premiumvanish.velocity;

import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.SQLCmds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DatabaseVanishStateSync implements Runnable {
    private final PremiumVanishVelocity plugin;
    private final int period;
    /**
     * Set after the first unexpected exception is logged and never reset, so later failures in run
     * are dropped without a log entry.
     */
    private boolean errorLogged = false;

    public DatabaseVanishStateSync(PremiumVanishVelocity plugin, int period) {
        this.plugin = plugin;
        this.period = period;
    }

    public void start() {
        // Both the first delay and the repeat interval are period milliseconds; with 1500 the
        // first sync runs 1.5 s after start and then every 1.5 s.
        plugin.getServer().getScheduler().buildTask(plugin, this).repeat(period, TimeUnit.MILLISECONDS)
                .delay(period, TimeUnit.MILLISECONDS).schedule();
    }

    @Override
    public void run() {
        try {
            Set<UUID> vanishedPlayers = new HashSet<>();
            Set<UUID> storedVanishedUUIDs;
            try {
                storedVanishedUUIDs = SQLCmds.getVanishedUUIDs(plugin);
            } catch (DatabaseException e) {
                plugin.log(Level.WARNING, "Failed to query database: " + e.getMessage() + "; Please check your database connection.");
                // Query failures are warned about on every tick, not limited by errorLogged, and
                // the earlier online vanished set is left unchanged.
                return;
            }
            for (UUID storedVanishedUUID : storedVanishedUUIDs) {
                if (plugin.getServer().getPlayer(storedVanishedUUID).isPresent()) {
                    vanishedPlayers.add(storedVanishedUUID);
                }
            }
            // The whole set is replaced, so a stored UUID whose player is not on this proxy is
            // dropped here.
            plugin.getVanishStateMgr().setOnlineVanishedPlayers(vanishedPlayers);
            plugin.getPlayerCountPlaceholderSupport().updateServerPlayerCounts();
        } catch (Exception e) {
            if (!errorLogged) {
                plugin.logException(e);
                errorLogged = true;
            }
        }
    }
}
