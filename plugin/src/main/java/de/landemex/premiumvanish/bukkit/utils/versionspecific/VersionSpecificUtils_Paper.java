/*
 * Paper version of VersionSpecificUtils, using only public API: ping comes from Player.getPing,
 * TPS is Paper's one-minute average from getTPS()[0] clamped to 0–20 (e.g. 20.3 becomes 20), and
 * team collision is set to NEVER.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_Paper implements VersionSpecificUtils {
    @Override
    public int getPing(Player player) {
        return player.getPing();
    }

    @Override
    public double getTPS() {
        return Math.max(Math.min(Bukkit.getServer().getTPS()[0], 20), 0);
    }

    @Override
    public void setNoPushForTeam(Team team) {
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }
}
