/* Stand-in for the Bukkit API. */
package org.bukkit.event;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredListener;
public class HandlerList {
    private final Class<? extends Event> type;
    public HandlerList(Class<? extends Event> type) { this.type = type; }
    /**
     * Unlike Bukkit's, keeps no listeners itself; asks the plugin manager.
     */
    public RegisteredListener[] getRegisteredListeners() { return Bukkit.getPluginManager().getListeners(type); }
}
