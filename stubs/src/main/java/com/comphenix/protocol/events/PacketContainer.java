/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.events;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.*;
import java.util.*;
public class PacketContainer {
    private final PacketType type;
    /**
     * Each modifier starts empty and is not backed by packet fields, so a read before a write
     * gives null, unlike in ProtocolLib.
     */
    private final StructureModifier<UUID> uuids = new StructureModifier<>();
    private final StructureModifier<List<PlayerInfoData>> infoLists = new StructureModifier<>();
    private final StructureModifier<EnumWrappers.PlayerInfoAction> infoAction = new StructureModifier<>();
    private final StructureModifier<WrappedServerPing> pings = new StructureModifier<>();
    public PacketContainer(PacketType type) { this.type = type; }
    public PacketType getType() { return type; }
    public StructureModifier<UUID> getUUIDs() { return uuids; }
    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() { return infoLists; }
    public StructureModifier<EnumWrappers.PlayerInfoAction> getPlayerInfoAction() { return infoAction; }
    public StructureModifier<WrappedServerPing> getServerPings() { return pings; }
}
