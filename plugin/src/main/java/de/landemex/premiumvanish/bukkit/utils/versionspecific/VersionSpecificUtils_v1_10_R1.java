/*
 * Implements ping, TPS and the team push rule for v1_10_R1 servers through that version's
 * CraftBukkit classes. Ping reads the player handle's ping field and rejects non-CraftPlayer
 * players with IllegalArgumentException.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_10_R1.CraftServer;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_v1_10_R1 implements VersionSpecificUtils {

  @Override
  public int getPing(Player player) {
    if (player instanceof CraftPlayer)
      return ((CraftPlayer) player).getHandle().ping;
    else
      throw new IllegalArgumentException("Player must be CraftPlayer");
  }

  @Override
  @SuppressWarnings("deprecation")
  public double getTPS() {
    // Returns the first element of the server's recentTps array.
    return (((CraftServer) Bukkit.getServer()).getServer()).recentTps[0];
  }

  @Override
  public void setNoPushForTeam(Team team) {
    team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
  }

}
