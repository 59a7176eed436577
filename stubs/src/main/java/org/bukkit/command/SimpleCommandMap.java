/* Stand-in for the Bukkit API. */
package org.bukkit.command;
import java.util.*;
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    @Override public boolean register(String prefix, Command command) {
        command.register(this);
        boolean free = knownCommands.putIfAbsent(command.getName().toLowerCase(), command) == null;
        knownCommands.put(prefix + ":" + command.getName().toLowerCase(), command);
        command.getAliases().removeIf(a -> {
            knownCommands.put(prefix + ":" + a.toLowerCase(), command);
            return knownCommands.putIfAbsent(a.toLowerCase(), command) != null;
        });
        return free;
    }
    private Command find(String[] parts) { return knownCommands.get(parts[0].toLowerCase()); }
    @Override public boolean dispatch(CommandSender sender, String line) {
        String[] p = line.split(" ", -1);
        return find(p) != null && (find(p).execute(sender, p[0], Arrays.copyOfRange(p, 1, p.length)) || true);
    }
    /**
     * A line without a space gives null here, not Bukkit's list of matching command names.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] p = line.split(" ", -1);
        return find(p) == null || p.length < 2 ? null : find(p).tabComplete(sender, p[0], Arrays.copyOfRange(p, 1, p.length));
    }
}
