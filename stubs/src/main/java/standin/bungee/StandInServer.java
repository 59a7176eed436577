// Stands in for a server behind a BungeeCord proxy: its ServerInfo and its Server connection,
// printing the data it is sent as "[to server NAME] ...".
package standin.bungee;

import java.util.stream.Collectors;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import standin.BungeeHost;

public class StandInServer extends StandIn {

    private final BungeeHost host;
    public final String name;
    public final ServerInfo info = as(ServerInfo.class);
    public final Server connection = as(Server.class);

    public StandInServer(BungeeHost host, String name) {
        this.host = host;
        this.name = name;
    }

    @Override
    protected Object call(String method, Object[] args) {
        switch (method) {
            case "getName": return name;
            case "getInfo": return info;
            case "getPlayers": return host.getPlayers().stream()
                    .filter(p -> p.getServer() != null && p.getServer().getInfo() == info).collect(Collectors.toList());
            case "sendData": host.print("[to server " + name + "] " + host.describe((String) args[0], (byte[]) args[1])); return null;
            default: return super.call(method, args);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
