/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.wrappers;
/**
 * Holds only the profile; ProtocolLib's also has latency, game mode and display name.
 */
public class PlayerInfoData {
    private final WrappedGameProfile profile;
    public PlayerInfoData(WrappedGameProfile profile) { this.profile = profile; }
    public WrappedGameProfile getProfile() { return profile; }
}
