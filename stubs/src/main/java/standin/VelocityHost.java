/*
 * Stand-in for a Velocity proxy (not served by any registry) with the servers lobby and game.
 * Loads the plugin named by velocity-plugin.json on the classpath through Guice and reads lines:
 * login NAME SERVER [PERM...], quit NAME, cmd NAME|console COMMANDLINE, ping, wait MS, stop.
 * Prints what players and servers are sent and the plugin's log.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Acts at once as proxy, event bus, command map, scheduler and plugin list for a plugin built by
 * Guice, with players and servers as plain objects that print what they are sent; events run on
 * the calling thread, where Velocity would handle real connections.
 */
public class VelocityHost implements ProxyServer, EventManager, CommandManager, Scheduler, PluginManager, ChannelRegistrar {
    private final Map<String, Proxied> players = new ConcurrentSkipListMap<>();
    private final Map<String, Backend> servers = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginContainer> plugins = new LinkedHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "velocity-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("premiumvanish");
    private final Handler logHandler = new Handler() {
        public void publish(LogRecord r) {
            print("[" + r.getLevel() + "] " + r.getMessage() + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private final StringBuilder printed = new StringBuilder();
    private final CommandSource console = new CommandSource() {
        public void sendMessage(Component message) {
            print("[to console] " + plain(message));
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final Path dir;
    private Object plugin;

    /** Options: --dir DIR (the plugin's data directory, default a new temp dir), --plugins NAME:VERSION,... (other loaded plugins). */
    public VelocityHost(String... args) throws Exception {
        List<String> options = Arrays.asList(args);
        int i = options.indexOf("--dir");
        dir = i >= 0 ? Path.of(args[i + 1]) : Files.createTempDirectory("velocity").resolve("premiumvanish");
        i = options.indexOf("--plugins");
        if (i >= 0) for (String p : args[i + 1].split(",")) addPlugin(p.split(":")[0].toLowerCase(), p.split(":")[0], p.split(":")[1]);
        for (String name : List.of("lobby", "game")) servers.put(name, new Backend(name));
    }

    public static void main(String[] args) throws Exception {
        VelocityHost host = new VelocityHost(args);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.run(line);
        host.stop();
    }

    /** Loads the plugin and posts ProxyInitializeEvent; returns what was printed. */
    public String start() throws Exception {
        julLogger.setUseParentHandlers(false);
        julLogger.addHandler(logHandler);
        JsonObject json;
        try (var reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("velocity-plugin.json"), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Logger logger = LoggerFactory.getLogger(id);
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dir);
        }).getInstance(Class.forName(json.get("main").getAsString()));
        addPlugin(id, json.get("name").getAsString(), json.get("version").getAsString());
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
        return take();
    }

    /** Runs one input line; returns what was printed since the previous call, from any thread. */
    public String run(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "login" -> {
                    Proxied player = new Proxied(w[1], List.of(w).subList(3, w.length));
                    players.put(w[1], player);
                    // The request only sets the current server and prints it; no LoginEvent,
                    // PostLoginEvent or ServerConnectedEvent is fired, as Velocity would.
                    player.createConnectionRequest(servers.get(w[2])).fireAndForget();
                }
                case "quit" -> fire(new DisconnectEvent(players.remove(w[1])));
                case "cmd" -> {
                    CommandSource source = w[1].equals("console") ? console : players.get(w[1]);
                    Command command = commands.get(w[2].replaceFirst("^/", "").toLowerCase());
                    String[] arguments = Arrays.copyOfRange(w, 3, w.length);
                    // A player's unknown command gets this reply, where Velocity forwards it to
                    // the backend server.
                    if (command == null) source.sendMessage(Component.text("Unknown command."));
                    else ((SimpleCommand) command).execute(new SimpleCommand.Invocation() {
                        public CommandSource source() {
                            return source;
                        }

                        public String[] arguments() {
                            return arguments;
                        }
                    });
                }
                case "ping" -> {
                    ProxyPingEvent event = new ProxyPingEvent(new ServerPing(new ServerPing.Players(players.size())));
                    fire(event);
                    print("[ping] " + event.getPing().getPlayers().get().getOnline() + " online");
                }
                case "wait" -> Thread.sleep(Long.parseLong(w[1]));
                case "stop" -> stop();
                default -> print("unknown input: " + line);
            }
        } catch (Exception e) {
            print("error: " + e);
        }
        return take();
    }

    public Object getPlugin() {
        return plugin;
    }

    public void stop() {
        // No ProxyShutdownEvent is fired before the scheduler stops, unlike Velocity.
        executor.shutdownNow();
        julLogger.removeHandler(logHandler);
    }

    private synchronized void print(String line) {
        System.out.println(line);
        printed.append(line).append('\n');
    }

    private synchronized String take() {
        String text = printed.toString();
        printed.setLength(0);
        return text;
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        for (Component child : component.children()) text.append(plain(child));
        return text.toString();
    }

    private void addPlugin(String id, String name, String version) {
        PluginDescription description = new PluginDescription() {
            public String getId() {
                return id;
            }

            public Optional<String> getName() {
                return Optional.of(name);
            }

            public Optional<String> getVersion() {
                return Optional.of(version);
            }
        };
        plugins.put(id, () -> description);
    }

    private void fire(Object event) throws Exception {
        List<Subscriber> sorted = new ArrayList<>(subscribers);
        sorted.sort(Comparator.comparing(Subscriber::order));
        for (Subscriber s : sorted) {
            // An exception from a subscriber leaves fire and skips the rest, where Velocity logs
            // it and goes on.
            if (s.method().getParameterTypes()[0].isInstance(event)) s.method().invoke(s.listener(), event);
        }
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null) subscribers.add(new Subscriber(subscribe.order(), method, listener));
        }
    }

    @Override
    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias, command);
        for (String other : otherAliases) commands.put(other, command);
    }

    @Override
    public void register(MinecraftChannelIdentifier... identifiers) {
        for (MinecraftChannelIdentifier identifier : identifiers) print("[channel " + identifier.getId() + " registered]");
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        long[] delayAndRepeat = new long[2];
        return new TaskBuilder() {
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayAndRepeat[0] = unit.toMillis(time);
                return this;
            }

            public TaskBuilder repeat(long time, TimeUnit unit) {
                delayAndRepeat[1] = unit.toMillis(time);
                return this;
            }

            public void schedule() {
                Runnable task = () -> {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        print("error in task: " + e);
                    }
                };
                if (delayAndRepeat[1] > 0) executor.scheduleAtFixedRate(task, delayAndRepeat[0], delayAndRepeat[1], TimeUnit.MILLISECONDS);
                else executor.schedule(task, delayAndRepeat[0], TimeUnit.MILLISECONDS);
            }
        };
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> (Player) p).findFirst();
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity", "stand-in");
    }

    @Override
    public Collection<PluginContainer> getPlugins() {
        return plugins.values();
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    private record Subscriber(PostOrder order, Method method, Object listener) {
    }

    private class Proxied implements Player {
        final String name;
        final UUID uuid;
        final Collection<String> permissions;
        volatile Backend server;

        Proxied(String name, Collection<String> permissions) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.permissions = permissions;
        }

        public String getUsername() {
            return name;
        }

        public UUID getUniqueId() {
            return uuid;
        }

        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            return () -> {
                server = (Backend) target;
                print("[" + name + " -> " + server.name + "]");
            };
        }

        public void sendMessage(Component message) {
            print("[to " + name + "] " + plain(message));
        }

        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }
    }

    private class Backend implements RegisteredServer, ServerConnection {
        final String name;

        Backend(String name) {
            this.name = name;
        }

        public ServerInfo getServerInfo() {
            return new ServerInfo(name);
        }

        public Collection<Player> getPlayersConnected() {
            List<Player> connected = new ArrayList<>();
            for (Proxied p : players.values()) if (p.server == this) connected.add(p);
            return connected;
        }

        public boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
            if (getPlayersConnected().isEmpty()) return false;
            print("[to server " + name + "] " + identifier.getId() + " " + HexFormat.of().formatHex(data));
            return true;
        }
    }
}
