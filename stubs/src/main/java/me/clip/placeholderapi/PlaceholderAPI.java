/* Stand-in for the PlaceholderAPI API. */
package me.clip.placeholderapi;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;
public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");
    private PlaceholderAPI() {}
    /**
     * Unlike PlaceholderAPI, which can refuse an expansion and return false, this stub always
     * stores it and returns true.
     */
    public static boolean registerExpansion(PlaceholderExpansion expansion) { EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion); return true; }
    public static String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase());
            String r = e == null ? null : e.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group() : r));
        }
        return m.appendTail(sb).toString();
    }
}
