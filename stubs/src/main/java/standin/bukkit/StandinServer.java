/* Stand-in for a Bukkit game server (CraftServer): players, plugins, scheduler, commands, output. */
package standin.bukkit;
import com.comphenix.protocol.PacketType;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.*;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
public class StandinServer implements Server {
    public static class MinecraftServer { public final double[] recentTps = {20, 20, 20}; }
    private final MinecraftServer internal = new MinecraftServer();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    public final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    public final Map<UUID, StandinPlayer> known = new ConcurrentHashMap<>();
    public final StringBuffer output = new StringBuffer();
    public boolean protocolLib;
    // Where player info packets keep their entries: index 1 from 1.19.3 (v1_19_R2) on, as in ProtocolLib
    final int infoIndex = since("v1_19_R2") ? 1 : 0;
    // A player's spawn packet: SPAWN_ENTITY from 1.20.2 (v1_20_R2) on, NAMED_ENTITY_SPAWN before
    final PacketType spawnPacket = since("v1_20_R2") ? PacketType.Play.Server.SPAWN_ENTITY : PacketType.Play.Server.NAMED_ENTITY_SPAWN;
    // Whether this server's CraftBukkit package is that version or later; as text 1.8 and 1.9 sort after 1.19
    private boolean since(String version) {
        String own = getClass().getPackage().getName();
        return own.compareTo("org.bukkit.craftbukkit." + version) >= 0 && !own.matches(".*v1_[89]_.*");
    }
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String m) { print("[to CONSOLE] " + strip(m)); }
        public String getName() { return "CONSOLE"; }
        // The console passes every permission check here, including permissions whose registered
        // default is false, which Bukkit's op-based console would refuse.
        public boolean hasPermission(String n) { return true; }
        public boolean isOp() { return true; }
        public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
        public Spigot spigot() { return new Spigot() { public void sendMessage(BaseComponent... c) { console.sendMessage(plain(c)); } }; }
    };
    // Held here: JUL keeps loggers only weakly, and a new "Minecraft" logger would lack the handler
    private final Logger mc = Logger.getLogger("Minecraft");
    public StandinServer() {
        for (Handler h : mc.getHandlers()) mc.removeHandler(h);
        mc.setUseParentHandlers(false);
        mc.addHandler(new StreamHandler() {
            @Override public void publish(LogRecord r) {
                print("[log] " + r.getLevel() + " " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
        });
    }
    public void print(String line) { System.out.println(line); output.append(line).append('\n'); }
    static String strip(String s) { return s.replaceAll("\u00a7.", ""); }
    static String plain(BaseComponent... cs) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent c : cs) {
            if (c instanceof TextComponent t) sb.append(t.getText());
            if (c.getHoverEvent() != null) for (Object o : c.getHoverEvent().getContents()) {
                Object v = ((Text) o).getValue();
                sb.append("[hover: ").append(v instanceof BaseComponent[] a ? plain(a) : v instanceof BaseComponent b ? plain(b) : v).append(']');
            }
            if (c.getClickEvent() != null) sb.append("[click: ").append(c.getClickEvent().getValue()).append(']');
            if (c.getExtra() != null) sb.append(plain(c.getExtra().toArray(new BaseComponent[0])));
        }
        return strip(sb.toString());
    }
    public MinecraftServer getServer() { return internal; }
    public SimpleCommandMap getCommandMap() { return commandMap; }
    public String getName() { return "Standin"; }
    public String getVersion() { return "git-Standin (MC: " + getClass().getPackage().getName().substring(23) + ")"; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return services; }
    public Messenger getMessenger() { return messenger; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    /**
     * Returns a snapshot copy, so players who join later are not in it; CraftServer instead
     * returns a live unmodifiable view of its player list.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayer(String name) {
        return online.stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparing(p -> p.getName().length())).orElse(null);
    }
    public StandinPlayer getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public OfflinePlayer getOfflinePlayer(UUID id) { return known.getOrDefault(id, new StandinPlayer().init(this, null, id, Set.of())); }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * These stay at 20 unless code writes into recentTps, since no ticks are measured here, unlike
     * a real server where they are averages over recent ticks.
     */
    public double[] getTPS() { return internal.recentTps; }
}
