/* Stand-in for the Bukkit API. */
package org.bukkit.scoreboard;
import java.util.*;
public class Scoreboard {
    private final Map<String, Object> entries = new LinkedHashMap<>();
    private <T> T add(String name, T o) {
        if (entries.putIfAbsent(name, o) != null) throw new IllegalArgumentException(name + " is already in use");
        return o;
    }
    public Objective registerNewObjective(String name, String criteria) { return add("objective " + name, new Objective()); }
    public Team registerNewTeam(String name) { return add("team " + name, new Team()); }
    @Override public String toString() { return entries.toString(); }
}
