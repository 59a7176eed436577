/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.events;
import com.comphenix.protocol.PacketType;
import java.util.List;
import org.bukkit.plugin.Plugin;
public abstract class PacketAdapter {
    protected Plugin plugin;
    public final List<PacketType> types;
    /**
     * The priority is ignored here, unlike in ProtocolLib.
     */
    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) { this.plugin = plugin; this.types = List.of(types); }
    public Plugin getPlugin() { return plugin; }
    public void onPacketSending(PacketEvent event) {}
}
