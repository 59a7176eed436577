/*
 * Gives each vanished player a scoreboard of its own, with a sidebar titled from ScoreboardTitle
 * and the no-push team. The scoreboard is created once per UUID, and removing it puts the player
 * back on the main scoreboard.
 */
package de.landemex.premiumvanish.bukkit.scoreboard;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Gives each vanished player its own scoreboard with a sidebar and the no-push team.
 */
public class ScoreboardMgr {

    private final PremiumVanish plugin;
    private final Map<UUID, Scoreboard> scoreboards = new ConcurrentHashMap<>();

    public ScoreboardMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public Scoreboard getScoreboard(Player p) {
        // computeIfAbsent builds the scoreboard only on the first call for a UUID. Later calls
        // reuse it, so the title is not rendered again.
        Scoreboard scoreboard = scoreboards.computeIfAbsent(p.getUniqueId(), uuid -> {
            Scoreboard newScoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            Objective sidebar = newScoreboard.registerNewObjective("premiumvanish", "dummy");
            sidebar.setDisplayName(plugin.replacePlaceholders(plugin.getMsg("ScoreboardTitle", p)));
            sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
            plugin.teamMgr.addToNoPushTeam(newScoreboard, p);
            return newScoreboard;
        });
        // Set on every call, so calling again re-attaches the stored scoreboard.
        p.setScoreboard(scoreboard);
        return scoreboard;
    }

    public void removeScoreboard(Player p) {
        // Does nothing for a null player or one without a stored scoreboard, so the main
        // scoreboard is not forced on players who have another.
        if (p == null || scoreboards.remove(p.getUniqueId()) == null) return;
        p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }
}
