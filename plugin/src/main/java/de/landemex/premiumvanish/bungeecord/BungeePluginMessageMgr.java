/*
 * Writes and reads plugin messages on the "BungeeCord" channel, each starting with the
 * "premiumvanish:main" subchannel string; they carry hide/show notices and per-server player
 * counts between the proxy and backend servers. Outgoing messages are built with DataOutputStream
 * writeUTF/writeInt calls into a byte array. Hide/show messages arriving from servers update the
 * shared online-vanished set, fire the API hide or show event, and trigger a count broadcast to
 * every server. The constructor registers the channel before any send through this class.
 */
package de.landemex.premiumvanish.bungeecord;

import de.landemex.api.vanish.BungeePlayerHideEvent;
import de.landemex.api.vanish.BungeePlayerShowEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class BungeePluginMessageMgr implements Listener {

    private PremiumVanishProxy plugin;

    public BungeePluginMessageMgr(final PremiumVanishProxy plugin) {
        this.plugin = plugin;
        plugin.getProxy().registerChannel("BungeeCord");
    }

    // vanish Bungee to Spigot
    public void sendHideOnlinePlayerToServer(final ProxiedPlayer p, @Nullable String megaVanishName) {
        sendShowHidePluginMessage(p, true, megaVanishName);
    }

    public void sendShowOnlinePlayerToServer(final ProxiedPlayer p, @Nullable String megaVanishName) {
        sendShowHidePluginMessage(p, false, megaVanishName);
    }

    public void sendGlobalPlayerCountToServer(final ServerInfo target, final Map<String, Integer> globalPlayerCountMap) {
        // Servers with no players are skipped, and Special.NoPlayerCountPluginMessages turns these
        // messages off entirely.
        if (target.getPlayers().isEmpty()) return;
        if (plugin.getConfigBoolean("Special.NoPlayerCountPluginMessages")) return;
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(output);
        try {
            stream.writeUTF("premiumvanish:main");
            stream.writeUTF("PlayerCountWithoutVanished");
            // The layout is the subchannel, the type, the entry count, then name/count pairs. A
            // null key is written as "_GLOBAL_"; for example, {null:10, "lobby":4} is sent as 2
            // followed by the two pairs in map iteration order.
            stream.writeInt(globalPlayerCountMap.size());
            for (String serverName : globalPlayerCountMap.keySet()) {
                stream.writeUTF(serverName != null ? serverName : "_GLOBAL_");
                stream.writeInt(globalPlayerCountMap.get(serverName));
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        target.sendData("BungeeCord", output.toByteArray());
    }

    private void sendShowHidePluginMessage(final ProxiedPlayer p, final boolean vanish, @Nullable String megaVanishName) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(output);

        try {
            stream.writeUTF("premiumvanish:main");
            // The layout is the subchannel, "Hide" or "Show", the UUID as a string, and the
            // MegaVanish name, or "n/a" when it is null; onMsgReceive reads the same order.
            stream.writeUTF(vanish ? "Hide" : "Show");
            stream.writeUTF(p.getUniqueId().toString());
            stream.writeUTF(megaVanishName == null ? "n/a" : megaVanishName);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Sent over the player's server connection, so it reaches the server that player is on.
        p.getServer().sendData("BungeeCord", output.toByteArray());
    }

    // vanish Spigot to Bungee
    @EventHandler
    public void onMsgReceive(final PluginMessageEvent e) {
        // Only the BungeeCord tag is handled, and only messages from a backend server connection;
        // messages sent by a player connection are ignored.
        if (!e.getTag().equals("BungeeCord")) {
            return;
        }
        if (!(e.getSender() instanceof Server)) {
            return;
        }
        final ByteArrayInputStream stream = new ByteArrayInputStream(e.getData());
        final DataInputStream in = new DataInputStream(stream);
        try {
            final String channel = in.readUTF();
            if (!channel.equals("premiumvanish:main")) return;
            final String type = in.readUTF();
            // Any type other than "Hide" is treated as a show.
            final boolean vanish = type.equals("Hide");
            final UUID uuid = UUID.fromString(in.readUTF());
            String megaVanishName = in.readUTF();
            if (megaVanishName.equals("n/a")) megaVanishName = null;
            // When a name is present, the raw message bytes are passed on unchanged to the server
            // the target player is currently on.
            if (megaVanishName != null) {
                ProxiedPlayer target = plugin.getProxy().getPlayer(uuid);
                if (target != null) {
                    target.getServer().getInfo().sendData("BungeeCord", e.getData());
                }
            }
            // The online set is always updated, but the API event fires only if the player is
            // still connected to the proxy.
            plugin.vanishStateMgr.setOnlineVanishedState(uuid, vanish);
            ProxiedPlayer proxyPlayer = plugin.getProxy().getPlayer(uuid);
            if (proxyPlayer != null) {
                Event event = vanish ? new BungeePlayerHideEvent(proxyPlayer) : new BungeePlayerShowEvent(proxyPlayer);
                plugin.getProxy().getPluginManager().callEvent(event);
            }
            // The vanish change alters the counts without vanished players, so every server gets
            // the new values.
            for (ServerInfo info : plugin.getProxy().getServers().values())
                sendGlobalPlayerCountToServer(info,
                        plugin.getServerPlayerCountWithoutVanishedMap());
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }
}
