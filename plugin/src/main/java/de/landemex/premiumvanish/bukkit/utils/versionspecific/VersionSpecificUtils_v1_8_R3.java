/*
 * Reads ping and TPS from v1_8_R3 CraftBukkit internals; setting a team to no-push is unavailable
 * and always throws.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class VersionSpecificUtils_v1_8_R3 implements VersionSpecificUtils {

    @Override
    public int getPing(Player player) {
        if (player instanceof CraftPlayer) {
            return ((CraftPlayer) player).getHandle().ping;
        } else {
            throw new IllegalArgumentException("Player must be CraftPlayer");
        }
    }

    @Override
    public double getTPS() {
        // Casting to the v1_8_R3 CraftServer throws ClassCastException on any other server class;
        // the first recentTps entry is returned.
        return ((CraftServer) Bukkit.getServer()).getServer().recentTps[0];
    }

    @Override
    @SneakyThrows
    public void setNoPushForTeam(Team team) {
        // No collision option is set; each call ends in VersionNotSupportedException.
        throw new VersionNotSupportedException();
    }
}
