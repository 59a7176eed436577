// Stands in for a BungeeCord player: ProxiedPlayer (and its PendingConnection while logging in)
// with a permission set, a current server, and what it is sent printed as "[to NAME] ...".
package standin.bungee;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import standin.BungeeHost;

public class StandInPlayer extends StandIn {

    private final BungeeHost host;
    public final String name;
    public final UUID uuid;
    private final Set<String> permissions;
    public volatile StandInServer server;
    /** False from the moment the host fires PlayerDisconnectEvent, as on BungeeCord. */
    public volatile boolean connected = true;
    public final ProxiedPlayer player = as(ProxiedPlayer.class);
    public final PendingConnection connection = as(PendingConnection.class);

    public StandInPlayer(BungeeHost host, String name, Set<String> permissions) {
        this.host = host;
        this.name = name;
        this.uuid = offlineUuid(name);
        this.permissions = permissions;
    }

    /** The UUID a proxy in offline mode gives the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Object call(String method, Object[] args) {
        switch (method) {
            case "getName": case "getDisplayName": return name;
            case "getUniqueId": return uuid;
            case "hasPermission": return permissions.contains(args[0]);
            case "getServer": return server == null ? null : server.connection;
            case "isConnected": return connected;
            case "sendMessage": host.print("[to " + name + "] " + args[0]); return null;
            // to the client, as the proxy's sendData does; servers get data through getServer()
            case "sendData": host.print("[to " + name + "] " + host.describe((String) args[0], (byte[]) args[1])); return null;
            default: return super.call(method, args);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
