/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList(PlayerJoinEvent.class);
    private String joinMessage;
    public PlayerJoinEvent(Player who, String joinMessage) { super(who); this.joinMessage = joinMessage; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    public String getJoinMessage() { return joinMessage; }
    public void setJoinMessage(String joinMessage) { this.joinMessage = joinMessage; }
}
