/*
 * Version-specific helpers for CraftBukkit v1_18_R2; getTPS casts to that version's CraftServer,
 * so it fails on any other version.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_v1_18_R2 implements VersionSpecificUtils {

    @Override
    public int getPing(Player player) {
        return player.getPing();
    }

    @Override
    public double getTPS() {
        // Passes the first recentTps entry on unclamped, unlike the v1_19_R1 variant.
        return ((CraftServer) Bukkit.getServer()).getServer().recentTps[0];
    }

    @Override
    public void setNoPushForTeam(Team team) {
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }
}
