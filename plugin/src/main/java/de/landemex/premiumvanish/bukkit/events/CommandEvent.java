/*
 * Checks player commands before they run, for commands aimed at vanished players. For each key
 * under InvisibilityFeatures.CustomCommandMessages and each online vanished player the sender may
 * not see, <vanished> in the key becomes that player's name. If the message starts with the
 * result, the command is cancelled and the key's text is sent back with <player> and <vanished>
 * filled in.
 */
package de.landemex.premiumvanish.bukkit.events;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.EventExecutor;

/**
 * InvisibilityFeatures.CustomCommandMessages: a configured command naming a vanished player the sender may not see
 * (key with &lt;vanished&gt;) is cancelled and answered with the configured text.
 */
public class CommandEvent implements Listener, EventExecutor {

    private final PremiumVanish plugin;

    public CommandEvent(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Listener listener, Event event) {
        if (!(event instanceof PlayerCommandPreprocessEvent)) return;
        PlayerCommandPreprocessEvent e = (PlayerCommandPreprocessEvent) event;
        ConfigurationSection section = plugin.settings
                .getConfigurationSection("InvisibilityFeatures.CustomCommandMessages");
        if (section == null) return;
        Player sender = e.getPlayer();
        // The message and the built command are both lower-cased in English, so case is ignored.
        // Example: key "/msg <vanished>" and vanished player "Alex" give "/msg alex", which
        // matches "/MSG Alex hi".
        String msg = e.getMessage().toLowerCase(Locale.ENGLISH);
        for (String key : section.getKeys(false)) {
            for (UUID uuid : plugin.vanishStateMgr.getOnlineVanishedPlayers()) {
                Player vanished = Bukkit.getPlayer(uuid);
                if (vanished == null || plugin.hasPermissionToSee(sender, vanished)) continue;
                String command = key.toLowerCase(Locale.ENGLISH)
                        .replace("<vanished>", vanished.getName().toLowerCase(Locale.ENGLISH));
                if (!msg.startsWith(command)) continue;
                e.setCancelled(true);
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', section.getString(key))
                        .replace("<player>", sender.getName()).replace("<vanished>", vanished.getName()));
                // Returning after the first match sends the sender a single reply.
                return;
            }
        }
    }
}
