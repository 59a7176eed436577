/*
 * Keeps the stored vanish state in the Vanished column through SQLCmds. Reads run synchronously on
 * the caller's thread, while writes are handed to plugin.scheduleAsync. The write task passes a
 * DatabaseException to the optional handler and skips afterwards; otherwise it runs afterwards
 * once the row is written.
 */
package de.landemex.premiumvanish.common.visibility;

import de.landemex.premiumvanish.common.PremiumVanishPlugin;
import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.SQLCmds;
import de.landemex.premiumvanish.common.utils.ExceptionHandler;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Keeps the stored vanish state in the database table, shared by all servers of a network.
 */
public class DatabaseVanishStateMgr extends VanishStateMgr {

    protected final PremiumVanishPlugin plugin;

    public DatabaseVanishStateMgr(PremiumVanishPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isStateVanished(UUID uuid) {
        // Blocking query; throws DatabaseException when there is no database or the query fails.
        return SQLCmds.isVanished(uuid, plugin);
    }

    @Override
    public void setStateVanished(UUID uuid, String name, boolean vanished,
                                 @Nullable ExceptionHandler exceptionHandler, @Nullable Runnable afterwards) {
        plugin.scheduleAsync(() -> {
            try {
                SQLCmds.setVanished(uuid, name, vanished, plugin);
            } catch (DatabaseException e) {
                // With a null handler nothing is reported. The return keeps afterwards from
                // running after a failed write.
                if (exceptionHandler != null) exceptionHandler.handle(e);
                return;
            }
            if (afterwards != null) afterwards.run();
        });
    }
}
