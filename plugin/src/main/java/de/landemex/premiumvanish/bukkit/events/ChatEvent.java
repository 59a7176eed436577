/*
 * When InvisibilityFeatures.PreventChatWhileVanished is on, cancels chat from vanished players and
 * sends them the ChatWhileVanished message, passing along the text they typed. As an EventExecutor
 * it receives a plain Event and ignores anything that is not a chat event.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.EventExecutor;

public class ChatEvent implements Listener, EventExecutor {

    private final PremiumVanish plugin;

    public ChatEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Listener listener, Event event) {
        if (!(event instanceof AsyncPlayerChatEvent)) return;
        AsyncPlayerChatEvent e = (AsyncPlayerChatEvent) event;
        if (!plugin.settings.getBoolean("InvisibilityFeatures.PreventChatWhileVanished")
                || !plugin.vanishStateMgr.isOnlineVanished(e.getPlayer().getUniqueId())) return;
        e.setCancelled(true);
        plugin.sendAdvancedMessage(e.getPlayer(), "ChatWhileVanished", true, false, null, e.getMessage());
    }
}
