/* Stand-in for the Bukkit API. */
package org.bukkit.plugin.messaging;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
public class Messenger {
    private final List<Object[]> channels = new CopyOnWriteArrayList<>();
    /**
     * No channel name check and repeats are kept; Bukkit validates names and rejects a repeated
     * incoming registration.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { channels.add(new Object[]{plugin, channel, null}); }
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        channels.add(new Object[]{plugin, channel, listener});
    }
    public void unregister(Plugin plugin) { channels.removeIf(c -> c[0] == plugin); }
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return channels.stream().anyMatch(c -> c[0] == plugin && c[1].equals(channel) && c[2] == null);
    }
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Object[] c : channels) if (c[1].equals(channel) && c[2] != null) ((PluginMessageListener) c[2]).onPluginMessageReceived(channel, source, message);
    }
}
