/*
 * Declares the ping, server TPS and team push-rule operations, which each server-version class
 * implements against that version's internal classes.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public interface VersionSpecificUtils {

  int getPing(Player player) throws VersionNotSupportedException;

  double getTPS() throws VersionNotSupportedException;

  void setNoPushForTeam(Team team) throws VersionNotSupportedException;
}
