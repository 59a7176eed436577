package de.landemex.premiumvanish.common.database;

import de.landemex.premiumvanish.common.PremiumVanishPlugin;

import java.util.UUID;

public final class LoginDatabaseActions {

    private LoginDatabaseActions() {
    }

    /**
     * Stores the name the player logs in with, so the table follows name changes.
     */
    public static void updateInformation(UUID uuid, String name, PremiumVanishPlugin plugin) {
        SQLCmds.updateName(uuid, name, plugin);
    }
}
