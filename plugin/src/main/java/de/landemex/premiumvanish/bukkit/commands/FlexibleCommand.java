/*
 * A Bukkit command whose name and aliases are given at construction, and which registers itself in
 * the server's command map as it is built. Execution and tab completion go straight to the
 * plugin's onCommand and onTabComplete. The instance owns a SubCommandMgr, which the plugin
 * reaches through getSubCommandMgr. unregisterCommands reverses the registration for the labels
 * passed in.
 */
package de.landemex.premiumvanish.bukkit.commands;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;

/**
 * The plugin's command with the name and aliases from config.yml, registered at runtime in the
 * server's command map.
 */
public class FlexibleCommand extends Command {

    private final PremiumVanish plugin;
    private final SubCommandMgr subCommandMgr;
    private final CommandMap commandMap;

    @SneakyThrows
    public FlexibleCommand(PremiumVanish plugin, String name, List<String> aliases) {
        super(name);
        setAliases(aliases);
        this.plugin = plugin;
        subCommandMgr = new SubCommandMgr(plugin);
        // The command map is fetched by reflection through the server's getCommandMap method;
        // @SneakyThrows lets any reflection exception escape unchecked, so construction fails on a
        // server without that method.
        commandMap = (CommandMap) plugin.getServer().getClass().getMethod("getCommandMap").invoke(plugin.getServer());
        // The lower-cased plugin name is the fallback prefix, so "<plugin>:<label>" forms exist
        // alongside the plain labels.
        commandMap.register(plugin.getName().toLowerCase(), this);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return plugin.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return plugin.onTabComplete(sender, this, alias, args);
    }

    public SubCommandMgr getSubCommandMgr() {
        return subCommandMgr;
    }

    /**
     * Removes the labels, plain and with the plugin prefix, from the command map.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void unregisterCommands(List<String> labels) {
        Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
        field.setAccessible(true);
        Map<String, Command> knownCommands = (Map<String, Command>) field.get(commandMap);
        for (String label : labels) {
            // The two-argument remove deletes an entry only while it still maps to this instance,
            // so a label now held by another command stays. Example: labels ["V"] for plugin
            // "PremiumVanish" remove "v" and "premiumvanish:v".
            knownCommands.remove(label.toLowerCase(), this);
            knownCommands.remove(plugin.getName().toLowerCase() + ":" + label.toLowerCase(), this);
        }
        unregister(commandMap);
    }
}
