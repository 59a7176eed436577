/* Stand-in for the Bukkit API. */
package org.bukkit.plugin;
import java.io.InputStream;
import java.util.*;
import org.yaml.snakeyaml.Yaml;
public class PluginDescriptionFile {
    private final Map<String, Object> map;
    public PluginDescriptionFile(String name, String version) { map = Map.of("name", name, "version", version); }
    /**
     * No checks; Bukkit throws InvalidDescriptionException when name, version or main is missing.
     */
    public PluginDescriptionFile(InputStream stream) { map = new Yaml().load(stream); }
    public String getName() { return (String) map.get("name"); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return (String) map.get("main"); }
    public List<String> getAuthors() {
        List<String> a = new ArrayList<>();
        if (map.get("author") != null) a.add(map.get("author").toString());
        if (map.get("authors") instanceof List<?> l) l.forEach(o -> a.add(o.toString()));
        return a;
    }
}
