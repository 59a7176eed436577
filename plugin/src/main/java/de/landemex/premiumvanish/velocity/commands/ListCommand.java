/*
 * Registers itself as Velocity's glist command and lists, per registered server, the usernames the
 * sender may see, then the total of those names. getVisibleNames does the filtering and is reused
 * by ServerCommand for its counts.
 */
package de.landemex.premiumvanish.velocity.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import de.landemex.premiumvanish.velocity.PremiumVanishVelocity;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Replaces the proxy's glist: counts and names leave out the vanished players the sender may not
 * see. The console sees everyone.
 */
public class ListCommand implements SimpleCommand {
    private final PremiumVanishVelocity plugin;

    public ListCommand(PremiumVanishVelocity plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.getServer().getCommandManager().register("glist", this);
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        int total = 0;
        for (RegisteredServer server : plugin.getServer().getAllServers()) {
            List<String> names = getVisibleNames(plugin, source, server);
            // Only visible names are summed. Example: 10 online with 2 hidden from the sender
            // gives "There are 8 players online."
            total += names.size();
            // A server with no visible players prints no line and adds 0.
            if (!names.isEmpty()) {
                source.sendMessage(Component.text("[" + server.getServerInfo().getName() + "] ("
                        + names.size() + "): " + String.join(", ", names)));
            }
        }
        source.sendMessage(Component.text("There are " + total + " players online."));
    }

    static List<String> getVisibleNames(PremiumVanishVelocity plugin, CommandSource source, RegisteredServer server) {
        List<String> names = new ArrayList<>();
        for (Player player : server.getPlayersConnected()) {
            // A non-player source, such as the console, skips canSee and gets every name.
            if (!(source instanceof Player) || plugin.canSee((Player) source, player)) {
                names.add(player.getUsername());
            }
        }
        return names;
    }
}
