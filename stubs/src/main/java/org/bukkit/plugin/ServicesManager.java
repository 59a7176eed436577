/* Stand-in for the Bukkit API. */
package org.bukkit.plugin;
import java.util.*;
public class ServicesManager {
    /**
     * Unlike Bukkit, one unprioritized provider per class.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    public <T> void register(Class<T> service, T provider) { services.put(service, provider); }
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return services.containsKey(service) ? new RegisteredServiceProvider<>(service.cast(services.get(service))) : null;
    }
}
