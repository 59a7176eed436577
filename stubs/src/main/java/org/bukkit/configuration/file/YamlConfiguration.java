/* Stand-in for the Bukkit API. */
package org.bukkit.configuration.file;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.*;
public class YamlConfiguration extends FileConfiguration {
    @Override public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(o).dump(toMap());
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (reader) {
            if (new Yaml().load(reader) instanceof Map<?, ?> m) m.forEach((k, v) -> c.set(k.toString(), v));
        } catch (Exception e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration", e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            // A file that cannot be opened gives an empty configuration without logging; Bukkit
            // logs such errors, except a missing file.
            return loadConfiguration(new FileReader(file, StandardCharsets.UTF_8));
        } catch (IOException e) { return new YamlConfiguration(); }
    }
}
