/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.wrappers;
import java.util.*;
public class WrappedServerPing {
    private int online;
    private List<WrappedGameProfile> players = new ArrayList<>();
    public int getPlayersOnline() { return online; }
    public void setPlayersOnline(int online) { this.online = online; }
    /**
     * Mutable here; ProtocolLib's getPlayers returns an immutable list.
     */
    public List<WrappedGameProfile> getPlayers() { return players; }
    public void setPlayers(Iterable<? extends WrappedGameProfile> profiles) { players = new ArrayList<>(); profiles.forEach(players::add); }
}
