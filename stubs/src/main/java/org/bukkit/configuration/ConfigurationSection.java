/* Stand-in for the Bukkit API. */
package org.bukkit.configuration;
import java.util.*;
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;
    protected ConfigurationSection() { this(null, ""); }
    private ConfigurationSection(ConfigurationSection root, String path) { this.root = root == null ? this : root; this.path = path; }
    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }
    private Object own(String key) {
        String[] k = key.split("\\.", 2);
        Object o = map.get(k[0]);
        return k.length == 1 ? o : o instanceof ConfigurationSection s ? s.own(k[1]) : null;
    }
    public Object get(String key) {
        Object o = own(key);
        return o != null || root.defaults == null ? o : root.defaults.get(path + key);
    }
    public Object get(String key, Object def) { Object o = own(key); return o == null ? def : o; }
    public void set(String key, Object value) {
        String[] k = key.split("\\.", 2);
        if (k.length == 2) {
            Object o = map.get(k[0]);
            (o instanceof ConfigurationSection s ? s : section(k[0])).set(k[1], value);
        } else if (value instanceof Map<?, ?> m) {
            m.forEach((mk, mv) -> section(k[0]).set(mk.toString(), mv));
        } else if (value == null) {
            map.remove(k[0]);
        } else { map.put(k[0], value); }
    }
    private ConfigurationSection section(String key) {
        if (!(map.get(key) instanceof ConfigurationSection)) map.put(key, new ConfigurationSection(root, path + key + "."));
        return (ConfigurationSection) map.get(key);
    }
    public String getString(String key) { return Objects.toString(get(key), null); }
    public String getString(String key, String def) { return Objects.toString(get(key, def), null); }
    public boolean getBoolean(String key) { return get(key) instanceof Boolean b && b; }
    public boolean getBoolean(String key, boolean def) { return get(key, def) instanceof Boolean b ? b : def; }
    public int getInt(String key) { return get(key) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String key, int def) { return get(key, def) instanceof Number n ? n.intValue() : def; }
    /**
     * Turns every element, lists and null included, into text, while Bukkit keeps only strings and
     * primitive wrappers.
     */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        if (get(key) instanceof List<?> l) l.forEach(o -> list.add(String.valueOf(o)));
        return list;
    }
    public ConfigurationSection getConfigurationSection(String key) { return get(key) instanceof ConfigurationSection s ? s : null; }
    /**
     * Ignores deep and gives only this section's own keys, unlike Bukkit, where true also gives
     * nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
