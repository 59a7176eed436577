/*
 * Computes player counts that leave out vanished players, both per backend server and for the
 * whole proxy, and sends them to backend servers as a plugin message on the channel registered in
 * the constructor. After each database sync, updateServerPlayerCounts builds the map and sends it
 * to every registered server. Building the map also stores the results in the public fields so
 * other code can read the latest counts. Counting clears the vanished state of tracked UUIDs whose
 * players are offline or not on any backend.
 */
package de.landemex.premiumvanish.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class PlayerCountPlaceholderSupport {
    public static final MinecraftChannelIdentifier IDENTIFIER = MinecraftChannelIdentifier.from("bungeecord:main");
    private final PremiumVanishVelocity plugin;
    private final ProxyServer server;
    /**
     * Written only by getServerPlayerCountWithoutVanishedMap and stays 0 until that first runs.
     */
    public int globalPlayerCountWithoutVanished = 0;
    /**
     * Keyed by lower-cased server name; entries are overwritten on each build but never removed.
     */
    public final Map<String, Integer> serverPlayerCountWithoutVanishedMap = new HashMap<>();

    public PlayerCountPlaceholderSupport(PremiumVanishVelocity plugin) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        server.getChannelRegistrar().register(IDENTIFIER);
    }

    public void updateServerPlayerCounts() {
        for (RegisteredServer server : server.getAllServers()) {
            sendGlobalPlayerCountToServer(server, getServerPlayerCountWithoutVanishedMap());
        }
    }

    public void sendGlobalPlayerCountToServer(RegisteredServer server, Map<String, Integer> playerCountMap) {
        // A plugin message to a backend is carried over a connected player's link, so a server
        // with nobody on it is skipped.
        if (server.getPlayersConnected().isEmpty()) return;
        if (plugin.getConfigBoolean("Special.NoPlayerCountPluginMessages")) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF("premiumvanish:main");
            dataOutputStream.writeUTF("PlayerCountWithoutVanished");
            // Payload layout: two UTF strings, the entry count, then for each entry a UTF server
            // name and an int count. The null key is written as the literal _GLOBAL_. For example,
            // lobby with 4 plus a global 10 writes a count of 2 followed by the two pairs in
            // HashMap order.
            dataOutputStream.writeInt(playerCountMap.size());
            for (String serverName : playerCountMap.keySet()) {
                dataOutputStream.writeUTF(serverName != null ? serverName : "_GLOBAL_");
                dataOutputStream.writeInt(playerCountMap.get(serverName));
            }
        } catch (IOException e) {
            plugin.logException(e);
        }
        server.sendPluginMessage(IDENTIFIER, byteArrayOutputStream.toByteArray());
    }

    public Map<String, Integer> getServerPlayerCountWithoutVanishedMap() {
        Map<String, Integer> playerCountMap = new HashMap<>();
        for (RegisteredServer server : server.getAllServers()) {
            // Locale.ENGLISH keeps the lower-casing independent of the default locale's casing
            // rules.
            playerCountMap.put(server.getServerInfo().getName().toLowerCase(Locale.ENGLISH),
                    getPlayerCountWithoutVanished(server));
            serverPlayerCountWithoutVanishedMap.put(server.getServerInfo().getName().toLowerCase(Locale.ENGLISH),
                    getPlayerCountWithoutVanished(server));
        }
        // The global count subtracts every tracked vanished UUID, e.g. 30 connected with 2
        // vanished gives 28. It is computed after the per-server loop, which may already have
        // cleared offline entries.
        globalPlayerCountWithoutVanished = server.getPlayerCount() -
                plugin.getVanishStateMgr().getOnlineVanishedPlayers().size();
        // The null key marks the proxy-wide total; HashMap permits one null key.
        playerCountMap.put(null, globalPlayerCountWithoutVanished);
        return playerCountMap;
    }

    private int getPlayerCountWithoutVanished(RegisteredServer server) {
        int playerCount = server.getPlayersConnected().size();
        Set<UUID> onlineVanishedPlayers = new HashSet<>(plugin.getVanishStateMgr().getOnlineVanishedPlayers());
        for (UUID onlineVanishedPlayer : onlineVanishedPlayers) {
            Optional<Player> playerOptional = this.server.getPlayer(onlineVanishedPlayer);
            // A vanished player who is online but not yet on any backend goes to the else branch
            // and has their vanished state cleared.
            if (playerOptional.isPresent() && playerOptional.get().getCurrentServer().isPresent()) {
                // Servers are matched by name, so a vanished player on lobby lowers only lobby's
                // count.
                if (playerOptional.get().getCurrentServer().get().getServerInfo().getName().equals(server.getServerInfo().getName())) {
                    playerCount--;
                }
            } else {
                plugin.getVanishStateMgr().setOnlineVanishedState(onlineVanishedPlayer, false);
            }
        }
        return playerCount;
    }
}
