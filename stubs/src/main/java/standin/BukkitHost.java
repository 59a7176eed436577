/* Stand-in for a Bukkit/Spigot/Paper game server: a console host running the plugin named by plugin.yml. */
package standin;
import com.comphenix.protocol.*;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.permission.Permission;
import net.minecrell.serverlistplus.core.replacement.*;
import net.minecrell.serverlistplus.core.status.StatusResponse;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import standin.bukkit.*;
public class BukkitHost {
    private final StandinServer server;
    private final PluginManager pm;
    private final String craft;
    private final List<String> outside = new ArrayList<>();
    private final File dir;
    private final Map<String, String> groups = new ConcurrentHashMap<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private long lastTick = System.nanoTime();
    private boolean stopped;
    // The players seen, "UUID lastPlayed name" a line, as a server keeps their names
    private final File seen;
    public BukkitHost(String... args) {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
        craft = "org.bukkit.craftbukkit." + a.getOrDefault("--version", "v1_20_R3") + ".";
        if (a.containsKey("--plugins")) outside.addAll(List.of(a.get("--plugins").split(",")));
        try {
            dir = a.containsKey("--dir") ? new File(a.get("--dir")) : Files.createTempDirectory("bukkit").toFile();
            server = (StandinServer) Class.forName(craft + "CraftServer").getConstructor().newInstance();
            seen = new File(dir, "players.txt");
            if (seen.exists()) for (String l : Files.readAllLines(seen.toPath())) {
                String[] f = l.split(" ", 3);
                StandinPlayer p = new StandinPlayer().init(server, f[2], UUID.fromString(f[0]), Set.of());
                p.lastPlayed = Long.parseLong(f[1]);
                server.known.put(p.getUniqueId(), p);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Bukkit.setServer(server);
        pm = server.getPluginManager();
        server.protocolLib = outside.contains("ProtocolLib");
        ReplacementManager.getDynamic().clear();
        main.scheduleAtFixedRate(() -> {
            long now = System.nanoTime();
            double[] t = server.getServer().recentTps;
            for (int i = 0; i < 3; i++) t[i] += (Math.min(20, 1e9 / (now - lastTick)) - t[i]) / (1200 << 2 * i);
            lastTick = now;
            server.getScheduler().mainThreadHeartbeat();
        }, 50, 50, TimeUnit.MILLISECONDS);
    }
    private Object sync(Callable<Object> c) throws Exception {
        try {
            return main.submit(c).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }
    public void start() { run("start"); }
    private Object load() throws Exception {
        PluginDescriptionFile d = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain()).getConstructor().newInstance();
        p.init(server, d, new File(dir, d.getName()));
        pm.addPlugin(p);
        p.onLoad();
        for (Plugin pl : pm.getPlugins()) pm.enablePlugin(pl);
        return null;
    }
    // Runs one line, waits (at most 3 s) until tasks settle and output stops, returns what was printed
    public String run(String line) {
        int mark = server.output.length();
        try {
            exec(line, line.split(" ", 3));
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.SEVERE, "Host line '" + line + "' failed", e);
        }
        long end = System.currentTimeMillis() + 3000;
        for (int quiet = 0, len = -1; quiet < 3 && System.currentTimeMillis() < end; len = server.output.length()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            quiet = server.getScheduler().isBusy() || server.output.length() != len ? 0 : quiet + 1;
        }
        return server.output.substring(mark);
    }
    private void exec(String line, String[] a) throws Exception {
        String rest = a.length > 2 ? a[2] : "";
        StandinPlayer p = a.length > 1 ? server.getPlayerExact(a[1]) : null;
        switch (a[0]) {
            case "start" -> sync(() -> {
                for (String n : outside) {
                    JavaPlugin o = new JavaPlugin() {};
                    // Each plugin named in --plugins is an empty JavaPlugin that only carries a
                    // name and version, so none of that plugin's own code runs.
                    o.init(server, new PluginDescriptionFile(n, n.equals("ProtocolLib") ? "5.1.0-SNAPSHOT-673" : "1.0"), new File(dir, n));
                    pm.addPlugin(o);
                }
                if (outside.contains("Vault")) server.getServicesManager().register(Permission.class, new Permission() {
                    // Unlike Vault with a permissions plugin behind it, the primary group is
                    // whatever a group line last set, or null.
                    public String getPrimaryGroup(Player pl) { return groups.get(pl.getName()); }
                });
                return load();
            });
            case "join" -> join(a[1], rest);
            case "quit" -> sync(() -> {
                PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00a7e" + a[1] + " left the game");
                pm.callEvent(e);
                server.online.remove(p);
                p.lastPlayed = System.currentTimeMillis();
                server.online.forEach(o -> o.forget(p));
                return e.getQuitMessage() == null ? null : broadcast(e.getQuitMessage());
            });
            case "say" -> {
                if (rest.startsWith("/")) sync(() -> {
                    PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, rest);
                    pm.callEvent(e);
                    return e.isCancelled() ? null : dispatch(p, rest.substring(1));
                });
                else {
                    // Each recipient gets "<name> message" with the original text, since this
                    // event has no format or message for listeners to change.
                    AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, rest, new LinkedHashSet<>(server.online));
                    pm.callEvent(e);
                    if (!e.isCancelled()) e.getRecipients().forEach(r -> r.sendMessage("<" + a[1] + "> " + rest));
                }
            }
            case "console" -> sync(() -> dispatch(server.getConsoleSender(), line.substring(8)));
            case "tab" -> sync(() -> print("[tab " + a[1] + "] " + server.getCommandMap().tabComplete(p, rest.replaceFirst("^/", ""))));
            case "view" -> print(a[1] + " tab: " + p.getTabList() + " sees: " + p.getSeenPlayers()
                    + (p.scoreboard == server.getScoreboardManager().getMainScoreboard() ? "" : " scoreboard: " + p.scoreboard));
            case "ping" -> sync(this::ping);
            case "pickup" -> event(a, new EntityPickupItemEvent(p));
            case "step" -> event(a, new PlayerInteractEvent(p, Action.PHYSICAL));
            case "rightclick" -> event(a, new PlayerInteractEntityEvent(p, server.getPlayerExact(rest)));
            case "invclick" -> event(a, new InventoryClickEvent(p.open != null ? p.open : new InventoryView(p.getInventory()), p));
            case "world" -> sync(() -> {
                p.world = rest;
                for (StandinPlayer o : server.online) {
                    o.getSeenPlayers().remove(a[1]);
                    p.getSeenPlayers().remove(o.getName());
                    o.spawn(p);
                    p.spawn(o);
                }
                pm.callEvent(new PlayerChangedWorldEvent(p));
                return null;
            });
            case "group" -> groups.put(a[1], rest);
            case "papi" -> print("[papi " + a[1] + "] " + PlaceholderAPI.setPlaceholders(p, rest));
            case "proxy" -> sync(() -> {
                server.getMessenger().dispatchIncomingMessage(p, "BungeeCord", HexFormat.of().parseHex(rest));
                return null;
            });
            case "reload" -> sync(() -> {
                // Disables in load order, whereas stop and a real server's reload go in reverse.
                for (Plugin pl : pm.getPlugins()) disable(pl);
                ReplacementManager.getDynamic().clear();
                // Only the plugin from plugin.yml is created anew; the --plugins ones stay the
                // same instances and are just re-enabled.
                return load();
            });
            case "stop" -> stop();
            default -> print("[host] unknown line: " + line);
        }
    }
    private Object print(String s) {
        server.print(s);
        return null;
    }
    private Object broadcast(String message) {
        server.online.forEach(o -> o.sendMessage(message));
        return null;
    }
    private void disable(Plugin p) {
        pm.disablePlugin(p);
        ProtocolLibrary.getProtocolManager().removePacketListeners(p);
        server.online.forEach(o -> o.showAll(p));
    }
    private Object dispatch(CommandSender s, String line) {
        return server.getCommandMap().dispatch(s, line) ? null : print("[to " + s.getName() + "] Unknown command. Type \"/help\" for help.");
    }
    private void event(String[] a, Event e) throws Exception {
        sync(() -> {
            pm.callEvent(e);
            return print("[" + a[1] + " " + a[0] + "] " + (((Cancellable) e).isCancelled() ? "cancelled" : "allowed"));
        });
    }
    private void join(String name, String perms) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        pm.callEvent(new AsyncPlayerPreLoginEvent(name, id));
        sync(() -> {
            StandinPlayer p;
            try {
                p = (StandinPlayer) Class.forName(craft + "entity.CraftPlayer").getConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                p = new StandinPlayer();
            }
            Set<String> set = ConcurrentHashMap.newKeySet();
            set.addAll(List.of(perms.toLowerCase().split(" ")));
            set.remove("");
            // Operator status comes from an op word in the join line, not from an ops list.
            p.init(server, name, id, set).op = set.remove("op");
            p.scoreboard = server.getScoreboardManager().getMainScoreboard();
            // The login always goes ahead; a real server would let listeners refuse it here.
            pm.callEvent(new PlayerLoginEvent(p));
            server.online.add(p);
            server.known.put(id, p);
            PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
            pm.callEvent(e);
            if (e.getJoinMessage() != null) broadcast(e.getJoinMessage());
            p.sendInfo(server.online);
            for (StandinPlayer o : server.online) {
                if (o != p) o.sendInfo(List.of(p));
                p.spawn(o);
                o.spawn(p);
            }
            return null;
        });
    }
    private Object ping() {
        WrappedServerPing ping = new WrappedServerPing();
        ping.setPlayersOnline(server.online.size());
        // Lists every online player, where a vanilla server samples at most 12.
        ping.setPlayers(server.online.stream().map(o -> new WrappedGameProfile(o.getUniqueId(), o.getName())).toList());
        String motd = outside.contains("ServerListPlus") ? "Online: %premiumvanish_playercount%" : "A Minecraft Server";
        for (DynamicReplacer r : ReplacementManager.getDynamic()) motd = r.replace(new StatusResponse(), motd);
        PacketContainer packet = new PacketContainer(PacketType.Status.Server.SERVER_INFO);
        packet.getServerPings().write(0, ping);
        // The player limit is fixed at 20 rather than read from server settings.
        return server.protocolLib && !ProtocolLibrary.getProtocolManager().sendServerPacket(null, packet) ? null : print("[ping] "
                + motd + " | " + ping.getPlayersOnline() + "/20 | " + ping.getPlayers().stream().map(WrappedGameProfile::getName).toList());
    }
    public StandinPlayer getPlayer(String name) { return server.getPlayerExact(name); }
    public Plugin getPlugin(String name) { return pm.getPlugin(name); }
    public String getOutput() { return server.output.toString(); }
    public void stop() {
        if (stopped) return;
        stopped = true;
        try {
            sync(() -> {
                List<Plugin> list = Arrays.asList(pm.getPlugins());
                Collections.reverse(list);
                list.forEach(this::disable);
                List<String> lines = new ArrayList<>();
                for (StandinPlayer p : server.known.values())
                    lines.add(p.getUniqueId() + " " + (p.isOnline() ? System.currentTimeMillis() : p.lastPlayed) + " " + p.getName());
                dir.mkdirs();
                return Files.write(seen.toPath(), lines);
            });
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Stopping failed", e);
        }
        main.shutdown();
    }
    public static void main(String[] args) throws IOException {
        BukkitHost h = new BukkitHost(args);
        h.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l; !h.stopped && (l = in.readLine()) != null; ) {
            System.out.println("> " + l);
            if (!l.isBlank()) h.run(l);
        }
        h.stop();
        System.exit(0);
    }
}
