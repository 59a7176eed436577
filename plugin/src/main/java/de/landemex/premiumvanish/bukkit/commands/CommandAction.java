package de.landemex.premiumvanish.bukkit.commands;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.command.CommandSender;

/**
 * What a sender may do with the command, each with its permission check.
 */
public enum CommandAction {
    VANISH_SELF(null), VANISH_OTHER("pv.others"), LIST("pv.list"), TOGGLE_PICKUPS("pv.toggleitems");

    private final String permission;

    CommandAction(String permission) {
        this.permission = permission;
    }

    public boolean checkPermission(CommandSender sender, PremiumVanish plugin) {
        return permission == null ? plugin.hasPermissionToVanish(sender) : sender.hasPermission(permission);
    }
}
