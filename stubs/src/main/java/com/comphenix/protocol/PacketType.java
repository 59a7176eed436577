/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol;
public class PacketType {
    public static class Play { public static class Server {
        /**
         * Unlike ProtocolLib's, constants here hold no IDs.
         */
        public static final PacketType PLAYER_INFO = new PacketType(), NAMED_ENTITY_SPAWN = new PacketType(),
            SPAWN_ENTITY = new PacketType();
    } }
    public static class Status { public static class Server {
        public static final PacketType SERVER_INFO = new PacketType();
    } }
}
