/*
 * Completes a join from the state LoginEvent kept. It creates the player's VanishPlayer record,
 * then hides from the newcomer every online vanished player they may not see. If the loaded state
 * says vanished, it also drops the join message and hides the newcomer.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.EventExecutor;

public class JoinEvent implements Listener, EventExecutor {

    private final PremiumVanish plugin;

    public JoinEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Listener listener, Event event) {
        if (!(event instanceof PlayerJoinEvent)) return;
        PlayerJoinEvent e = (PlayerJoinEvent) event;
        Player p = e.getPlayer();
        // takeLoaded removes the entry, so it can be read only once; index 0 is the vanished flag
        // and index 1 the pickup flag.
        boolean[] loaded = plugin.loginEvent.takeLoaded(p.getUniqueId());
        // Without a loaded state, getVanishPlayer loads the pickups itself
        if (loaded != null) plugin.createVanishPlayer(p, loaded[1]);
        else plugin.getVanishPlayer(p);
        for (UUID uuid : plugin.vanishStateMgr.getOnlineVanishedPlayers()) {
            Player vanished = Bukkit.getPlayer(uuid);
            if (vanished == null || plugin.hasPermissionToSee(p, vanished)) continue;
            // Each vanished player is hidden from this newcomer only; who else can see that player
            // is not changed here.
            plugin.visibilityChanger.getHider().setHidden(vanished, p, true);
        }
        if (loaded != null && loaded[0]) {
            // When loading failed or timed out, or the state says visible, this branch is skipped,
            // and the player joins visible with the normal message.
            e.setJoinMessage(null);
            plugin.visibilityChanger.hidePlayer(p);
        }
    }
}
