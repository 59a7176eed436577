/*
 * The same helpers for CraftBukkit v1_19_R1, whose getTPS needs that version's CraftServer.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_v1_19_R1 implements VersionSpecificUtils {

    @Override
    public int getPing(Player player) {
        return player.getPing();
    }

    @Override
    public double getTPS() {
        // Clamps the first recentTps entry to the range 0 to 20, e.g. 20.04 gives 20.0 while 19.5
        // stays 19.5.
        return Math.max(Math.min(((CraftServer) Bukkit.getServer()).getServer().recentTps[0], 20.0), 0.0);
    }

    @Override
    public void setNoPushForTeam(Team team) {
        // NEVER keeps TeamMgr's pvNoPush team from colliding.
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }
}
