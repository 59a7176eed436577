/*
 * Exchanges vanish messages with the proxy over the "BungeeCord" plugin channel. The constructor
 * registers the channel for both directions, so an instance must exist before anything is sent or
 * received. sendShowHidePluginMessage writes a Hide or Show record and sends it through that
 * player's own connection. onPluginMessageReceived parses what comes back: count records overwrite
 * the plugin's globalPlayerCountWithoutVanished and serverPlayerCountWithoutVanishedMap fields,
 * and Hide/Show records are applied through the plugin's visibilityChanger. Malformed payloads are
 * logged as warnings and otherwise ignored.
 */
package de.landemex.premiumvanish.bukkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The server's side of the "BungeeCord" channel, in the payload layout of BungeePluginMessageMgr: subchannel
 * "premiumvanish:main", then "Hide"/"Show" with UUID and name (or "n/a"), or "PlayerCountWithoutVanished" with an
 * entry count and server name/count pairs ("_GLOBAL_" for the whole network).
 */
public class BukkitPluginMessageMgr implements PluginMessageListener {

    private static final String CHANNEL = "BungeeCord";
    private static final String SUBCHANNEL = "premiumvanish:main";

    private final PremiumVanish plugin;

    public BukkitPluginMessageMgr(PremiumVanish plugin) {
        this.plugin = plugin;
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.registerOutgoingPluginChannel(plugin, CHANNEL);
        messenger.registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    public void sendShowHidePluginMessage(Player p, boolean vanish) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(output)) {
            out.writeUTF(SUBCHANNEL);
            out.writeUTF(vanish ? "Hide" : "Show");
            out.writeUTF(p.getUniqueId().toString());
            // The fourth string fills the name slot of the layout with "n/a" rather than the
            // player's name.
            out.writeUTF("n/a");
        } catch (IOException e) {
            plugin.logException(e);
            return;
        }
        // The message goes out through p, so it leaves only while that player is connected here;
        // an IOException above returns before this line, and nothing is sent.
        p.sendPluginMessage(plugin, CHANNEL, output.toByteArray());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals(CHANNEL)) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            if (!in.readUTF().equals(SUBCHANNEL)) return;
            String type = in.readUTF();
            if (type.equals("PlayerCountWithoutVanished")) {
                Map<String, Integer> counts = new HashMap<>();
                // The int read first is the number of server/count pairs, so zero or less skips
                // the loop and leaves an empty map. Example: 2, ("_GLOBAL_", 10), ("lobby", 4)
                // sets the global count to 10 and the map to {lobby=4}.
                for (int i = in.readInt(); i > 0; i--) {
                    String server = in.readUTF();
                    int count = in.readInt();
                    if (server.equals("_GLOBAL_")) plugin.globalPlayerCountWithoutVanished = count;
                    else counts.put(server, count);
                }
                // The map is replaced, not merged, so servers missing from this message drop out;
                // the global count keeps its old value when no "_GLOBAL_" pair arrives.
                plugin.serverPlayerCountWithoutVanishedMap = counts;
            } else if (type.equals("Hide") || type.equals("Show")) {
                // A malformed UUID string throws IllegalArgumentException, which is caught below;
                // a player not online on this server gives null, and the record is skipped.
                Player p = Bukkit.getPlayer(UUID.fromString(in.readUTF()));
                if (p != null) plugin.visibilityChanger.setVanished(p, type.equals("Hide"));
            }
        } catch (IOException | IllegalArgumentException e) {
            plugin.log(Level.WARNING, "Invalid message on the BungeeCord channel: " + e);
        }
    }
}
