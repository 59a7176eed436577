/* Stand-in for the Bukkit API. */
package org.bukkit.plugin;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { return plugins.containsKey(name) && plugins.get(name).isEnabled(); }
    /**
     * Fires no PluginEnableEvent, unlike Bukkit.
     */
    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }
    /**
     * Unlike Bukkit, fires no PluginDisableEvent and keeps the plugin's services.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(h -> h.getPlugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getServer().getMessenger().unregister(plugin);
    }
    /**
     * Unlike Bukkit, a disabled plugin is not refused, and a non-event parameter throws rather
     * than being logged.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, eh.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    throw new EventException(ex instanceof InvocationTargetException ? ex.getCause() : ex);
                }
            }, plugin, eh.ignoreCancelled());
        }
    }
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new RegisteredListener(event, listener, priority, executor, plugin, ignoreCancelled));
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }
    public RegisteredListener[] getListeners(Class<? extends Event> type) {
        return handlers.stream().filter(h -> h.type() == type).toArray(RegisteredListener[]::new);
    }
    /**
     * No thread check, unlike Bukkit; handlers match by isInstance, not per-event HandlerLists.
     */
    public void callEvent(Event event) {
        for (RegisteredListener h : handlers) {
            if (!h.type().isInstance(event) || h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Throwable t) {
                h.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.getPlugin().getName(), t instanceof EventException ? t.getCause() : t);
            }
        }
    }
}
