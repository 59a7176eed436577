/*
 * Runs the plugin command's sub-commands and offers tab completions for them. execute picks the
 * sub-command from the label or the first argument, and deny checks the matching CommandAction
 * permission. It then changes vanish state through the plugin's visibilityChanger, lists vanished
 * players, or flips a player's pickup flag. The flag is stored in MySQL asynchronously or in the
 * player data file. The list merges the online state from vanishStateMgr with the stored state
 * from the database or file. Completion offers the same choices, filtered by permission and by the
 * last typed argument.
 */
package de.landemex.premiumvanish.bukkit.commands;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.SQLCmds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Runs and completes the sub-commands: none (toggle), on, off, list, pickup.
 */
public class SubCommandMgr {

    private final PremiumVanish plugin;

    public SubCommandMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public void execute(Command cmd, CommandSender sender, String[] args, String label) {
        // The label "vlist" always means list, whatever the arguments. Otherwise the first
        // argument, lower-cased in English, decides, and no argument gives the empty sub-command,
        // which toggles.
        String sub = label.equalsIgnoreCase("vlist") ? "list" : args.length == 0 ? "" : args[0].toLowerCase(Locale.ENGLISH);
        switch (sub) {
            case "":
            case "on":
            case "off":
                // A second argument names a target and needs the others permission. Without one,
                // only a player can act on itself, so the console gets the usage message.
                if (args.length > 1) {
                    if (!deny(sender, CommandAction.VANISH_OTHER)) setVanished(sender, args[1], sub);
                } else if (!(sender instanceof Player)) {
                    usage(sender, cmd);
                } else if (!deny(sender, CommandAction.VANISH_SELF)) {
                    setVanished((Player) sender, sub);
                }
                break;
            case "list":
                if (!deny(sender, CommandAction.LIST)) sendList(sender);
                break;
            case "pickup":
                if (!(sender instanceof Player)) usage(sender, cmd);
                else if (!deny(sender, CommandAction.TOGGLE_PICKUPS)) togglePickUps((Player) sender);
                break;
            default:
                usage(sender, cmd);
        }
    }

    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            if (CommandAction.VANISH_SELF.checkPermission(sender, plugin)
                    || CommandAction.VANISH_OTHER.checkPermission(sender, plugin)) {
                options.add("on");
                options.add("off");
            }
            if (CommandAction.LIST.checkPermission(sender, plugin)) options.add("list");
            if (sender instanceof Player && CommandAction.TOGGLE_PICKUPS.checkPermission(sender, plugin))
                options.add("pickup");
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))
                && CommandAction.VANISH_OTHER.checkPermission(sender, plugin)) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The console is offered every online player; a player is offered only names that
                // the plugin's canSee allows, so players it cannot see are left out.
                if (!(sender instanceof Player) || plugin.canSee((Player) sender, p)) options.add(p.getName());
            }
        }
        // The last argument is the prefix, compared in lower case. Example: a sender allowed to
        // vanish who types "o" keeps ["on", "off"]; "on St" with the others permission keeps
        // online names starting with "st" in any case.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ENGLISH);
        options.removeIf(option -> !option.toLowerCase(Locale.ENGLISH).startsWith(prefix));
        return options;
    }

    /**
     * Returns true when the action is refused, after telling the sender; callers go on only when
     * it returns false.
     */
    private boolean deny(CommandSender sender, CommandAction action) {
        if (action.checkPermission(sender, plugin)) return false;
        plugin.sendMessage(sender, "NoPermission");
        return true;
    }

    private void usage(CommandSender sender, Command cmd) {
        plugin.sendMessage(sender, "InvalidUsage", "%cmd%", cmd.getName());
    }

    private void setVanished(CommandSender sender, String name, String sub) {
        Player target = Bukkit.getPlayer(name);
        // Only "off" falls back to stored state; "on" and a toggle need the target to be online.
        if (target == null && sub.equals("off")) {
            // An offline player stored as vanished (as /pv list shows him) is stored as visible
            for (UUID uuid : getVanishedPlayers()) {
                String storedName = Bukkit.getOfflinePlayer(uuid).getName();
                // Names are compared, ignoring case, with the last known name of each UUID. The
                // first match stores the visible state and returns; a name with no stored vanished
                // entry falls through to PlayerNotFound.
                if (storedName == null || !storedName.equalsIgnoreCase(name)) continue;
                plugin.visibilityChanger.storeState(uuid, storedName, false);
                plugin.sendMessage(sender, "ReappearedOther", "%other%", storedName);
                return;
            }
        }
        if (target == null) {
            plugin.sendMessage(sender, "PlayerNotFound", "%other%", name);
        } else if (target != sender && target.hasPermission("pv.notoggle")) {
            plugin.sendMessage(sender, "CannotToggleOther", "%other%", target.getName());
        } else {
            setVanished(target, sub);
            // The reply is chosen from the state read after the change, so it reports what
            // actually happened.
            if (target != sender) plugin.sendMessage(sender, plugin.vanishStateMgr.isOnlineVanished(target.getUniqueId())
                    ? "VanishedOther" : "ReappearedOther", "%other%", target.getName());
        }
    }

    /**
     * An empty sub-command toggles.
     */
    private void setVanished(Player p, String sub) {
        boolean vanished = plugin.vanishStateMgr.isOnlineVanished(p.getUniqueId());
        // Example: with sub "" a vanished player becomes visible; with "on" an already vanished
        // player stays vanished.
        plugin.visibilityChanger.setVanished(p, sub.isEmpty() ? !vanished : sub.equals("on"));
    }

    /**
     * The online vanished players, then those stored as vanished.
     */
    private Set<UUID> getVanishedPlayers() {
        // The LinkedHashSet lists online players first and keeps a single entry for a UUID that is
        // both online and stored.
        Set<UUID> vanished = new LinkedHashSet<>(plugin.vanishStateMgr.getOnlineVanishedPlayers());
        try {
            if (plugin.useMySQL) {
                vanished.addAll(SQLCmds.getVanishedUUIDs(plugin));
            } else {
                ConfigurationSection section = plugin.playerData.getConfigurationSection("PlayerData");
                // With no PlayerData section, only the online players are returned.
                if (section != null) for (String uuid : section.getKeys(false)) {
                    if (section.getBoolean(uuid + ".vanished")) vanished.add(UUID.fromString(uuid));
                }
            }
        } catch (DatabaseException e) {
            // On a database failure the online players gathered before it are still returned.
            plugin.log(Level.WARNING, "Failed to read the vanished players: " + e.getMessage());
        }
        return vanished;
    }

    private void sendList(CommandSender sender) {
        Set<UUID> vanished = getVanishedPlayers();
        String message = plugin.replacePlaceholders(plugin.getMsg("ListMessagePrefix", sender));
        // Players get the list through the version-specific utilities; only other senders get the
        // plain text built below.
        if (sender instanceof Player) {
            plugin.versionMgr.getSpigotUtils().sendAdvancedListMsg(message, (Player) sender, vanished);
            return;
        }
        List<String> names = new ArrayList<>();
        for (UUID uuid : vanished) {
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            // UUIDs without a known name are skipped, so a non-empty set can still end in the
            // no-vanished-players message.
            if (name != null) names.add(name);
        }
        sender.sendMessage(names.isEmpty() ? message.replace("%l%", "") + plugin.getMsg("ListMessageNoVanishedPlayers", sender)
                : message.replace("%l%", String.join(plugin.getMsg("ListMessageSeparator", sender), names)));
    }

    private void togglePickUps(Player p) {
        // The flag is flipped in memory first, so the new value takes effect at once, before it is
        // stored.
        boolean itemPickUps = !plugin.getVanishPlayer(p).hasItemPickUps();
        plugin.getVanishPlayer(p).setItemPickUps(itemPickUps);
        if (plugin.useMySQL) {
            // The database write runs asynchronously; a failure is only logged, and the in-memory
            // value stays flipped.
            plugin.scheduleAsync(() -> {
                try {
                    SQLCmds.setItemPickUps(p.getUniqueId(), itemPickUps, plugin);
                } catch (DatabaseException e) {
                    plugin.log(Level.WARNING, "Failed to store the item pickups of " + p.getName() + ": " + e.getMessage());
                }
            });
        } else {
            plugin.playerData.set("PlayerData." + p.getUniqueId() + ".itemPickUps", itemPickUps);
            // The file is saved on every toggle, on the calling thread.
            plugin.playerDataFile.save();
        }
        plugin.sendMessage(p, itemPickUps ? "EnabledPickUps" : "DisabledPickUps");
    }
}
