/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol;
import com.comphenix.protocol.events.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
public class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();
    public void addPacketListener(PacketAdapter listener) { listeners.add(listener); }
    public void removePacketListeners(Plugin plugin) { listeners.removeIf(l -> l.getPlugin() == plugin); }
    // Returns whether the packet reaches the receiver
    public boolean sendServerPacket(Player receiver, PacketContainer packet) {
        // Only runs the matching listeners, in registration order; unlike ProtocolLib, nothing is
        // sent to the player.
        PacketEvent e = new PacketEvent(receiver, packet);
        for (PacketAdapter l : listeners) {
            try {
                if (l.types.contains(packet.getType())) l.onPacketSending(e);
            } catch (RuntimeException ex) {
                l.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception in onPacketSending", ex);
            }
        }
        return !e.isCancelled();
    }
}
