/*
 * VersionSpecificUtils for CraftBukkit v1_20_R1: ping comes from Player.getPing, and team
 * collision is set to NEVER.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_v1_20_R1 implements VersionSpecificUtils {
    @Override
    public int getPing(Player player) {
        return player.getPing();
    }

    @Override
    public double getTPS() {
        // Reads recentTps[0] through a cast to the v1_20_R1 CraftServer, so it only works on that
        // package version, and clamps it to 0–20, e.g. −1 becomes 0.
        return Math.max(Math.min(((CraftServer) Bukkit.getServer()).getServer().recentTps[0], 20), 0);
    }

    @Override
    public void setNoPushForTeam(Team team) {
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }
}
