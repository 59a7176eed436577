/* Stand-in for the Bukkit API. */
package org.bukkit.command;
import java.util.*;
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private CommandMap map;
    protected Command(String name) { this.name = name; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return new ArrayList<>(); }
    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    /**
     * Registering again with the same map gives false here, where Bukkit gives true.
     */
    public boolean register(CommandMap commandMap) { boolean free = map == null; if (free) map = commandMap; return free; }
    public boolean unregister(CommandMap commandMap) { boolean own = map == commandMap; if (own) map = null; return own; }
}
