/*
 * Extends the shared database state manager. After the base class applies an online vanish change,
 * the change is also sent as a show or hide plugin message.
 */
package de.landemex.premiumvanish.bukkit.visibility;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.common.visibility.DatabaseVanishStateMgr;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The stored state in the database; changes of the online state are also told to the proxy.
 */
public class BukkitDatabaseVanishStateMgr extends DatabaseVanishStateMgr {

    public BukkitDatabaseVanishStateMgr(PremiumVanish plugin) {
        super(plugin);
    }

    @Override
    public void setOnlineVanishedState(UUID uuid, boolean vanished) {
        super.setOnlineVanishedState(uuid, vanished);
        // The inherited plugin field needs a cast to reach pluginMessageMgr.
        PremiumVanish premiumVanish = (PremiumVanish) plugin;
        Player player = Bukkit.getPlayer(uuid);
        // Without an online player or a message manager, only the state kept by the base class
        // changes.
        if (premiumVanish.pluginMessageMgr != null && player != null) {
            premiumVanish.pluginMessageMgr.sendShowHidePluginMessage(player, vanished);
        }
    }
}
