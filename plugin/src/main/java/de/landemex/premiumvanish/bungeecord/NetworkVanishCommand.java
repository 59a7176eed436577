package de.landemex.premiumvanish.bungeecord;

import java.util.logging.Level;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * /networkvanish (/nv): toggles the sender's network vanish, its stored vanish state, and tells the
 * sender's current server to vanish or show it. The proxy refuses senders without pv.networkvanish.
 */
public class NetworkVanishCommand extends Command {

    private final PremiumVanishProxy plugin;

    public NetworkVanishCommand(PremiumVanishProxy plugin) {
        super("networkvanish", "pv.networkvanish", "nv");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer p)) return;
        boolean vanish = !plugin.hasNetworkVanish(p.getUniqueId());
        plugin.setNetworkVanish(p.getUniqueId(), vanish);
        plugin.vanishStateMgr.setStateVanished(p.getUniqueId(), p.getName(), vanish,
                ex -> plugin.log(Level.WARNING, "Failed to update vanish state: " + ex.getMessage()), null);
        if (vanish) plugin.pluginMessageMgr.sendHideOnlinePlayerToServer(p, null);
        else plugin.pluginMessageMgr.sendShowOnlinePlayerToServer(p, null);
        p.sendMessage("Network vanish " + (vanish ? "enabled" : "disabled"));
    }
}
