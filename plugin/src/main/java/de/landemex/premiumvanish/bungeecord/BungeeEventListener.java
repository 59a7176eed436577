/*
 * Keeps the proxy's record of vanished players up to date and hides those players from anyone who
 * may not see them. On login, the name/UUID record is updated and the stored vanish state is
 * loaded off the main thread; the login is held open until that work ends. Joins and quits cache
 * or drop per-player see/use permission levels and send every server player counts that leave out
 * vanished players. Commands that name a hidden player through a configured custom-command key are
 * cancelled and answered with a configured message. Ping counts leave out online vanished players,
 * and hidden names are stripped from tab completions; every path reads or writes the shared
 * vanishStateMgr online-vanished set.
 */
package de.landemex.premiumvanish.bungeecord;

import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.LoginDatabaseActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class BungeeEventListener implements Listener {

    private final PremiumVanishProxy plugin;

    public BungeeEventListener(PremiumVanishProxy plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(LoginEvent e) {
        // Logins that were already cancelled are skipped, since no player will join.
        if (e.isCancelled()) return;
        // The intent makes the proxy wait before finishing the login; completeIntent in the
        // finally block releases it on every path, including failure, so the login can never be
        // left pending.
        e.registerIntent(plugin);
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                // update player info (name <-> UUID)
                LoginDatabaseActions.updateInformation(e.getConnection().getUniqueId(),
                        e.getConnection().getName(), plugin);
                // update known network vanished state
                UUID uuid = e.getConnection().getUniqueId();
                // The stored state is copied into the online set, so a player who was vanished
                // before counts as vanished from the moment they join.
                boolean wasVanished = plugin.vanishStateMgr.isStateVanished(uuid);
                plugin.vanishStateMgr.setOnlineVanishedState(uuid, wasVanished);
                // A player not stored as vanished but holding network vanish is stored as
                // vanished, with a warning logged if that write fails, and is also marked
                // online-vanished.
                if (!wasVanished && plugin.hasNetworkVanish(uuid)) {
                    plugin.vanishStateMgr.setStateVanished(uuid, e.getConnection().getName(), true,
                            ex -> plugin.log(Level.WARNING, "Failed to update vanish state: " + ex.getMessage() + "; Please check your database connection."), null);
                    plugin.vanishStateMgr.setOnlineVanishedState(uuid, true);
                }
            } catch (DatabaseException ex) {
                // Database failures only log a warning and the login still goes ahead.
                plugin.log(Level.WARNING, "Failed to query database: " + ex.getMessage() + "; Please check your database connection.");
            } catch (Exception ex) {
                plugin.logException(ex);
            } finally {
                e.completeIntent(plugin);
            }
        });
    }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        ProxiedPlayer p = e.getPlayer();
        // Each server is sent the recalculated counts; sendGlobalPlayerCountToServer skips servers
        // that have no players.
        for (ServerInfo info : plugin.getProxy().getServers().values())
            plugin.pluginMessageMgr.sendGlobalPlayerCountToServer(info,
                    plugin.getServerPlayerCountWithoutVanishedMap());
        // Levels are cached per UUID at join and removed again in onQuit.
        plugin.playerVanishSeeLevelMap.put(p.getUniqueId(), plugin.getLayeredPermissionLevel(p, "see"));
        plugin.playerVanishUseLevelMap.put(p.getUniqueId(), plugin.getLayeredPermissionLevel(p, "use"));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();
        // remove network vanish (remove invalid data)
        if (!p.hasPermission("pv.networkvanish") && plugin.hasNetworkVanish(p.getUniqueId()) &&
                !plugin.config.getBoolean("Special.DontAutoRemoveNetworkVanish")) {
            // Stored network vanish is cleared for players who no longer have pv.networkvanish,
            // unless Special.DontAutoRemoveNetworkVanish is true.
            plugin.setNetworkVanish(p.getUniqueId(), false);
            plugin.log(Level.INFO, "Turned network vanish of " + p.getName() +
                    " off since the player doesn't have permission to use the command anymore.");
        }
        // Only the online flag is cleared; the stored state stays, so the next onLogin restores
        // it.
        plugin.vanishStateMgr.setOnlineVanishedState(p.getUniqueId(), false);
        for (ServerInfo info : plugin.getProxy().getServers().values())
            plugin.pluginMessageMgr.sendGlobalPlayerCountToServer(info,
                    plugin.getServerPlayerCountWithoutVanishedMap());
        plugin.playerVanishSeeLevelMap.remove(p.getUniqueId());
        plugin.playerVanishUseLevelMap.remove(p.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCommand(ChatEvent e) {
        // Only commands sent by players are handled, and Special.DontHandleChatEvent turns the
        // handler off.
        if (!e.isCommand() || !(e.getSender() instanceof ProxiedPlayer) ||
                plugin.config.getBoolean("Special.DontHandleChatEvent")) return;
        ProxiedPlayer sender = (ProxiedPlayer) e.getSender();
        // The message and each configured key are lowercased with the English locale, so matching
        // ignores case.
        String msg = e.getMessage().toLowerCase(Locale.ENGLISH);
        for (String command : plugin.config.getSection("Configuration.Features.CustomCommandMessages").getKeys()) {
            final String finalCommand = command.toLowerCase(Locale.ENGLISH);
            for (UUID vanishedUUID : plugin.vanishStateMgr.getOnlineVanishedPlayers()) {
                ProxiedPlayer vanishedPlayer = plugin.getProxy().getPlayer(vanishedUUID);
                if (vanishedPlayer == null || vanishedPlayer == sender) continue;
                if (plugin.hasPermissionToSee(sender, vanishedPlayer)) continue;
                // finalCommand keeps the key unchanged for the response lookup, while command gets
                // the vanished player's name. For example, key "/msg <vanished>" becomes "/msg
                // steve", which matches "/msg steve hi" by prefix.
                command = finalCommand.replace("<vanished>",
                        vanishedPlayer.getName().toLowerCase(Locale.ENGLISH));
                boolean fire = false;
                if (msg.startsWith(command)) fire = true;
                else if (command.contains("<...>")) {
                    // A key with one <...> must match by prefix and suffix. For example, "/a <...>
                    // b" splits into "/a " and " b", so the message "/a x b" matches.
                    String[] parts = command.split(Pattern.quote("<...>"));
                    // A split that does not give exactly two parts skips this vanished player.
                    if (parts.length != 2) continue;
                    if (msg.startsWith(parts[0]) && msg.endsWith(parts[1])) fire = true;
                }
                if (!fire) continue;
                String response = plugin.customCommandMessages.get(finalCommand);
                // The first match cancels the command and replies once; return stops checking any
                // other keys or players.
                e.setCancelled(true);
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', response)
                        .replace("<player>", sender.getName())
                        .replace("<vanished>", vanishedPlayer.getName()));
                return;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ProxyPingEvent e) {
        if (!plugin.config.getBoolean("Configuration.Features.AdjustPlayerCount")) return;
        int vanishedPlayers = 0;
        // A copy is looped over because UUIDs no longer on the proxy are removed from the set
        // during the loop; only players still present are counted.
        for (UUID uuid : new ArrayList<>(plugin.vanishStateMgr.getOnlineVanishedPlayers())) {
            if (plugin.getProxy().getPlayer(uuid) != null)
                vanishedPlayers++;
            else plugin.vanishStateMgr.setOnlineVanishedState(uuid, false);
        }
        try {
            ServerPing ping = e.getResponse();
            if (ping != null && ping.getPlayers() != null) {
                // The count is clamped at zero: 3 online with 5 counted vanished gives 0, not -2.
                int onlinePlayerCount = Math.max(0,
                        ping.getPlayers().getOnline() - vanishedPlayers);
                // The max player count and the sample list are kept; only the online count
                // changes.
                ping.setPlayers(new ServerPing.Players(ping.getPlayers().getMax(),
                        onlinePlayerCount, ping.getPlayers().getSample()));
            }
        } catch (NullPointerException ignored) {
            // ignored
        }
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTabComplete(TabCompleteEvent e) {
        // Filtering is on by default when the key is missing.
        if (!plugin.config.getBoolean("Configuration.Features.FilterTabCompletions", true)) return;
        if (!(e.getSender() instanceof ProxiedPlayer)) return;
        ProxiedPlayer sender = (ProxiedPlayer) e.getSender();
        // When no whitelist key is set, a built-in set of plot visit/teleport command forms keeps
        // its full suggestions.
        if (plugin.config.get("Configuration.Features.TabCompleteWhitelist") == null) {
            if (e.getCursor().toLowerCase(Locale.ROOT).matches("/(ps|plotsquared|p2|2|plotme|plot|p)\\s" +
                    "(visit|v|tp|teleport|goto|warp).*")) return;
        }
        // Each whitelist entry is a regex that must match the whole lowercased cursor text; any
        // match leaves the suggestions unchanged.
        for (String pattern : plugin.config.getStringList("Configuration.Features.TabCompleteWhitelist")) {
            if (e.getCursor().toLowerCase(Locale.ROOT).matches(pattern)) return;
        }
        // Names of online vanished players the sender may not see are collected in lowercase and
        // then removed from the event's suggestion list, ignoring case.
        List<String> toRemove = new ArrayList<>();
        for (UUID uuid : plugin.vanishStateMgr.getOnlineVanishedPlayers()) {
            ProxiedPlayer vanishedPlayer = plugin.getProxy().getPlayer(uuid);
            if (vanishedPlayer == null || vanishedPlayer == sender || plugin.hasPermissionToSee(sender, vanishedPlayer))
                continue;
            toRemove.add(vanishedPlayer.getName().toLowerCase(Locale.ENGLISH));
        }
        e.getSuggestions().removeIf(s -> toRemove.contains(s.toLowerCase(Locale.ENGLISH)));
    }
}
