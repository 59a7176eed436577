/*
 * Registers as Velocity's server command and refuses non-player sources. Without arguments a
 * player gets the current server name and every server with a count from
 * ListCommand.getVisibleNames. With an argument the player is sent to that server if it exists.
 */
package de.landemex.premiumvanish.velocity.commands;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import de.landemex.premiumvanish.velocity.PremiumVanishVelocity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * Replaces the proxy's server command: "server" shows the current server and every server with
 * the count the player may see, "server NAME" connects the player there.
 */
public class ServerCommand implements SimpleCommand {
    private final PremiumVanishVelocity plugin;

    public ServerCommand(PremiumVanishVelocity plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.getServer().getCommandManager().register("server", this);
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player)) {
            invocation.source().sendMessage(Component.text("Only players may use this command."));
            return;
        }
        Player player = (Player) invocation.source();
        if (invocation.arguments().length == 0) {
            // getCurrentServer is empty while the player has no server, which prints "no server".
            player.sendMessage(Component.text("You are currently connected to " + player.getCurrentServer()
                    .map(connection -> connection.getServerInfo().getName()).orElse("no server") + "."));
            List<String> servers = new ArrayList<>();
            for (RegisteredServer server : plugin.getServer().getAllServers()) {
                servers.add(server.getServerInfo().getName() + " ("
                        + ListCommand.getVisibleNames(plugin, player, server).size() + ")");
            }
            player.sendMessage(Component.text("Available servers: " + String.join(", ", servers)));
            return;
        }
        // Only the first argument is used; further arguments are ignored.
        Optional<RegisteredServer> server = plugin.getServer().getServer(invocation.arguments()[0]);
        if (server.isPresent()) {
            // fireAndForget does not wait for the result, so a refused connection gets no message
            // here.
            player.createConnectionRequest(server.get()).fireAndForget();
        } else {
            player.sendMessage(Component.text("Server " + invocation.arguments()[0] + " does not exist."));
        }
    }
}
