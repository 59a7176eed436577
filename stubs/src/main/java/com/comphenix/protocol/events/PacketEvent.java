/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.events;
import com.comphenix.protocol.PacketType;
import org.bukkit.entity.Player;
public class PacketEvent {
    private final Player player;
    private final PacketContainer packet;
    private boolean cancel;
    public PacketEvent(Player player, PacketContainer packet) { this.player = player; this.packet = packet; }
    public Player getPlayer() { return player; }
    public PacketContainer getPacket() { return packet; }
    public PacketType getPacketType() { return packet.getType(); }
    public boolean isCancelled() { return cancel; }
    /**
     * Skips ProtocolLib's check that throws on a read-only event.
     */
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
