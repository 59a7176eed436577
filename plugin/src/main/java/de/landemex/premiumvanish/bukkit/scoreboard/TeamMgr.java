package de.landemex.premiumvanish.bukkit.scoreboard;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionNotSupportedException;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Puts a vanished player into a team that does not push, where the server version supports it.
 */
public class TeamMgr {

    private final PremiumVanish plugin;

    public TeamMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public void addToNoPushTeam(Scoreboard scoreboard, Player p) {
        Team team = scoreboard.registerNewTeam("pvNoPush");
        try {
            plugin.versionMgr.getVersionSpecificUtils().setNoPushForTeam(team);
        } catch (VersionNotSupportedException ignored) {
        }
        team.addEntry(p.getName());
    }
}
