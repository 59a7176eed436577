// Stands in for a BungeeCord proxy (the proxy program, not its API, which is the real
// bungeecord-api): servers lobby and game, players typed on the console, the real PluginManager as
// event bus and command map; loads the plugin named by bungee.yml on the classpath.
// Console: login NAME SERVER [PERM...] | quit NAME | say NAME TEXT | tab NAME CURSOR | ping |
// backend SOURCE NAME hide|show [VANISHNAME] (SOURCE: a server, or a player whose client sends it) | stop
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.event.EventBus;
import org.yaml.snakeyaml.Yaml;
import standin.bungee.StandIn;
import standin.bungee.StandInPlayer;
import standin.bungee.StandInScheduler;
import standin.bungee.StandInServer;

/**
 * Runs a plugin against a proxy with no network: each console line becomes an event fired on the
 * calling thread through the real PluginManager, and start and run then wait up to 30 seconds for
 * scheduled tasks before returning what was printed, where BungeeCord would handle connections on
 * its own threads.
 */
public class BungeeHost extends ProxyServer {

    private static final int MAX_PLAYERS = 100;
    private static final long WAIT_MILLIS = 30_000;
    private final File dir;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final Map<String, StandInServer> servers = new LinkedHashMap<>();
    private final Map<String, ServerInfo> serverInfos = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final StringBuilder printed = new StringBuilder();
    private boolean echo;
    private Plugin plugin;

    public BungeeHost(String... args) {
        String dirName = ".";
        for (int i = 0; i < args.length - 1; i++) if (args[i].equals("--dir")) dirName = args[i + 1];
        dir = new File(dirName);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] " + new SimpleFormatter().formatMessage(r)
                        + (r.getThrown() != null ? ": " + r.getThrown() : ""));
            }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        });
        // no LibraryLoader: the plugin's libraries are on the classpath already
        pluginManager = new PluginManager(this, new Yaml(), new EventBus(logger), null);
        for (String name : List.of("lobby", "game")) {
            servers.put(name, new StandInServer(this, name));
            serverInfos.put(name, servers.get(name).info);
        }
    }

    public static void main(String[] args) throws Exception {
        BungeeHost host = new BungeeHost(args);
        host.echo = true;
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            host.run(line);
        }
        System.out.println("> stop");
        host.run("stop");
        System.exit(0);
    }

    /** Loads and enables the plugin as BungeeCord's PluginManager does; returns what was printed. */
    public String start() throws Exception {
        setInstance(this);
        PluginDescription description;
        try (InputStream in = BungeeHost.class.getClassLoader().getResourceAsStream("bungee.yml")) {
            description = new Yaml().loadAs(in, PluginDescription.class);
        }
        // Plugin() accepts only classes a PluginClassloader loaded from the plugins folder; for a plugin
        // on the classpath the API has the initialization constructor (ProxyServer, PluginDescription).
        Constructor<?> constructor = Class.forName(description.getMain())
                .getDeclaredConstructor(ProxyServer.class, PluginDescription.class);
        constructor.setAccessible(true);
        plugin = (Plugin) constructor.newInstance(this, description);
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, this, description);
        plugin.onLoad();
        plugin.onEnable();
        logger.info("Enabled plugin " + description.getName() + " version " + description.getVersion());
        scheduler.awaitIdle(WAIT_MILLIS);
        return takePrinted();
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Runs one console line, waits until the tasks it started are done and returns what was printed. */
    public synchronized String run(String line) {
        takePrinted();
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "login" -> login(w[1], servers.get(w[2]), new HashSet<>(Arrays.asList(w).subList(3, w.length)));
                case "quit" -> quit(player(w[1]));
                case "say" -> say(player(w[1]), line.trim().split(" +", 3)[2]);
                case "tab" -> tab(player(w[1]), line.split(" +", 3)[2]);
                case "ping" -> ping();
                case "backend" -> backend(w[1], w[2], w[3].equals("hide"), w.length > 4 ? w[4] : "n/a");
                case "stop" -> stop();
                default -> print("Unknown command: " + line);
            }
        } catch (Exception e) {
            print("Error: " + e);
        }
        scheduler.awaitIdle(WAIT_MILLIS);
        return takePrinted();
    }

    private String takePrinted() {
        synchronized (printed) {
            String text = printed.toString();
            printed.setLength(0);
            return text;
        }
    }

    public void print(String text) {
        synchronized (printed) {
            printed.append(text).append('\n');
        }
        if (echo) System.out.println(text);
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /**
     * Fires LoginEvent and PostLoginEvent but opens no server connection: the player is only
     * marked as on the event's target, whereas BungeeCord would go on to connect it and fire
     * ServerConnectEvent and ServerConnectedEvent.
     */
    private void login(String name, StandInServer target, Set<String> permissions) throws Exception {
        StandInPlayer p = new StandInPlayer(this, name, permissions);
        CompletableFuture<LoginEvent> login = new CompletableFuture<>();
        // done only when every intent registered on the event is completed
        pluginManager.callEvent(new LoginEvent(p.connection, (e, t) -> login.complete(e)));
        if (login.get(WAIT_MILLIS, TimeUnit.MILLISECONDS).isCancelled()) {
            print("Login of " + name + " cancelled");
            return;
        }
        players.put(name, p);
        CompletableFuture<PostLoginEvent> postLogin = new CompletableFuture<>();
        pluginManager.callEvent(new PostLoginEvent(p.player, target.info, (e, t) -> postLogin.complete(e)));
        p.server = servers.get(postLogin.get(WAIT_MILLIS, TimeUnit.MILLISECONDS).getTarget().getName());
        print(name + " connected to " + p.server.name);
    }

    private void quit(StandInPlayer p) {
        p.connected = false;
        pluginManager.callEvent(new PlayerDisconnectEvent(p.player));
        players.remove(p.name);
        p.server = null;
        print(p.name + " disconnected");
    }

    private void say(StandInPlayer p, String text) {
        ChatEvent e = pluginManager.callEvent(new ChatEvent(p.player, p.server.connection, text));
        if (e.isCancelled() || e.isCommand() && pluginManager.dispatchCommand(p.player, e.getMessage().substring(1))) return;
        print("[to server " + p.server.name + "] " + (e.isCommand() ? "command " : "chat ") + p.name + ": " + e.getMessage());
    }

    private void tab(StandInPlayer p, String cursor) {
        List<String> names = players.keySet().stream().sorted().collect(Collectors.toCollection(ArrayList::new));
        // The suggestions start as every online name, sorted, unlike BungeeCord, whose event
        // starts with only the proxy's own command completions.
        TabCompleteEvent e = pluginManager.callEvent(new TabCompleteEvent(p.player, p.server.connection, cursor, names));
        print("[tab " + p.name + "] " + (e.isCancelled() ? "cancelled" : String.join(", ", e.getSuggestions())));
    }

    private void ping() throws Exception {
        ServerPing response = new ServerPing();
        response.setPlayers(new ServerPing.Players(MAX_PLAYERS, players.size(), null));
        CompletableFuture<ProxyPingEvent> done = new CompletableFuture<>();
        // The event gets a null connection, so a listener calling getConnection finds null, unlike
        // BungeeCord, which passes the pinging connection.
        pluginManager.callEvent(new ProxyPingEvent(null, response, (e, t) -> done.complete(e)));
        ServerPing.Players shown = done.get(WAIT_MILLIS, TimeUnit.MILLISECONDS).getResponse().getPlayers();
        print("ping: " + shown.getOnline() + "/" + shown.getMax());
    }

    /** A Hide/Show message on the BungeeCord channel, laid out as the project's servers write it. */
    private void backend(String source, String name, boolean hide, String vanishName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("premiumvanish:main");
        out.writeUTF(hide ? "Hide" : "Show");
        StandInPlayer target = players.get(name);
        out.writeUTF((target != null ? target.uuid : StandInPlayer.offlineUuid(name)).toString());
        out.writeUTF(vanishName);
        StandInServer server = servers.get(source);
        Connection sender = server != null ? server.connection : player(source).player;
        Connection receiver = server != null ? (target != null ? target.player : null) : player(source).server.connection;
        pluginManager.callEvent(new PluginMessageEvent(sender, receiver, "BungeeCord", bytes.toByteArray()));
    }

    /** Plugin message data readably: premiumvanish:main payloads decoded, anything else in hex. */
    public String describe(String tag, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String channel = in.readUTF();
            String type = in.readUTF();
            StringBuilder text = new StringBuilder(channel).append(' ').append(type);
            if (!channel.equals("premiumvanish:main")) throw new IOException();
            if (type.equals("PlayerCountWithoutVanished")) {
                for (int i = in.readInt(); i > 0; i--) text.append(' ').append(in.readUTF()).append('=').append(in.readInt());
            } else {
                UUID uuid = UUID.fromString(in.readUTF());
                ProxiedPlayer p = getPlayer(uuid);
                text.append(' ').append(p != null ? p.getName() : uuid).append(' ').append(in.readUTF());
            }
            return text.toString();
        } catch (IOException | RuntimeException e) {
            return tag + " " + HexFormat.of().formatHex(data);
        }
    }

    @Override
    public void stop() {
        // Only onDisable runs and the static instance is cleared; BungeeCord would also disconnect
        // players and close its listeners.
        if (plugin != null) plugin.onDisable();
        scheduler.awaitIdle(WAIT_MILLIS);
        try {
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        print("Proxy stopped");
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored, while BungeeCord kicks every player with it.
        stop();
    }

    @Override
    public String getName() {
        // A fixed value, where BungeeCord returns "BungeeCord".
        return "BungeeHost";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has text here; BungeeCord looks each name up in its messages bundle
        // and falls back to the missing-translation text only for unknown names.
        return MessageFormat.format(name.equals("no_permission") ? "§cYou do not have permission to execute this command!"
                : "<translation '" + name + "' missing>", args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(p -> p.player).collect(Collectors.toList());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        StandInPlayer p = players.get(name);
        return p != null ? p.player : null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> p.player).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return serverInfos;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return serverInfos.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return channels;
    }

    @Override
    public File getPluginsFolder() {
        return new File(dir, "plugins");
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, where BungeeCord returns the disabled_commands list from config.yml.
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        // BungeeCord's default config.yml: log_commands false
        return new StandIn() {
            @Override
            protected Object call(String method, Object[] args) {
                // Only isLogCommands has an answer here; every other ProxyConfig method goes to
                // StandIn's default handling.
                return method.equals("isLogCommands") ? false : super.call(method, args);
            }
        }.as(ProxyConfig.class);
    }

    // Not called by the project:
    @Override
    public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override
    public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override
    public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override
    public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override
    public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    /**
     * Throws here, while BungeeCord returns its console sender.
     */
    @Override
    public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override
    public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override
    public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override
    public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override
    public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override
    public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
