/* Stand-in for the Bukkit API. */
package org.bukkit.scoreboard;
import java.util.*;
public class Team {
    private final Set<String> entries = new TreeSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    public enum Option { COLLISION_RULE }
    public enum OptionStatus { NEVER }
    /**
     * Unlike Bukkit, the entry keeps any other team.
     */
    public void addEntry(String entry) { entries.add(entry); }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    @Override public String toString() { return entries + " " + options; }
}
