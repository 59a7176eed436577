/*
 * Returns ping and TPS from v1_16_R2 CraftBukkit internals, and switches off collision for a given
 * scoreboard team using the Bukkit option.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_16_R2.CraftServer;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_v1_16_R2 implements VersionSpecificUtils {

    @Override
    public int getPing(Player player) {
        if (player instanceof CraftPlayer) {
            // The ping field of the server-side player handle is returned as stored, with no
            // averaging or conversion here.
            return ((CraftPlayer) player).getHandle().ping;
        } else {
            throw new IllegalArgumentException("Player must be CraftPlayer");
        }
    }

    @Override
    public double getTPS() {
        return ((CraftServer) Bukkit.getServer()).getServer().recentTps[0];
    }

    @Override
    public void setNoPushForTeam(Team team) {
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }
}
