/* Stand-in for the Bukkit API. */
package org.bukkit.plugin;
import org.bukkit.event.*;
public record RegisteredListener(Class<? extends Event> type, Listener listener, EventPriority getPriority,
        EventExecutor executor, Plugin getPlugin, boolean ignoreCancelled) {}
