/*
 * Declares the chat, action-bar and collision operations that depend on the Spigot API, which
 * VersionMgr creates and hands out only after confirming that the API is available.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface SpigotUtils {

  void setCollidesWithEntities(Player player, boolean collides);

  void sendAdvancedListMsg(String message, Player player,
                           Collection<UUID> onlineHiddenPlayers);

  void sendSpecialMessage(Player p, String msg);

  void sendActionBar(Player p, String msg) throws VersionNotSupportedException;
}
