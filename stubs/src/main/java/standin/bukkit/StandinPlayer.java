/* Stand-in for a Bukkit player (CraftPlayer): keeps what its client was sent. */
package standin.bukkit;
import com.comphenix.protocol.*;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.*;
import java.util.*;
import java.util.concurrent.*;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
public class StandinPlayer implements Player {
    public static class EntityPlayer { public int ping; }
    private final EntityPlayer handle = new EntityPlayer();
    private StandinServer server;
    private String name;
    private UUID id;
    private Set<String> perms;
    public boolean op;
    public long lastPlayed;
    public String world = "world";
    public Scoreboard scoreboard;
    public InventoryView open;
    private final PlayerInventory inventory = () -> this;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> tab = new ConcurrentSkipListSet<>(), seen = new ConcurrentSkipListSet<>();
    private final Map<UUID, Set<Object>> hiddenBy = new ConcurrentHashMap<>();
    public StandinPlayer init(StandinServer server, String name, UUID id, Set<String> perms) {
        this.server = server; this.name = name; this.id = id; this.perms = perms;
        return this;
    }
    public EntityPlayer getHandle() { return handle; }
    public List<String> getReceivedMessages() { return received; }
    public Set<String> getTabList() { return tab; }
    public Set<String> getSeenPlayers() { return seen; }
    public Set<String> getPermissions() { return perms; }
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return server.online.contains(this); }
    public long getLastPlayed() { return lastPlayed; }
    public Player getPlayer() { return isOnline() ? this : null; }
    /**
     * An op passes every check here, whereas Bukkit still denies an op a registered permission
     * whose default is false; the query is lowercased but the stored set is not, so the set must
     * hold lower-case names to match.
     */
    public boolean hasPermission(String n) { return op || perms.contains(n.toLowerCase()); }
    public boolean isOp() { return op; }
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> s = new HashSet<>();
        perms.forEach(p -> s.add(new PermissionAttachmentInfo(p, true)));
        return s;
    }
    /**
     * Colour codes are stripped before the text is kept, so the received messages hold plain text
     * rather than what a client would be sent.
     */
    public void sendMessage(String message) { received.add(StandinServer.strip(message)); server.print("[to " + name + "] " + StandinServer.strip(message)); }
    public Spigot spigot() {
        return new Spigot() {
            public void sendMessage(BaseComponent... c) { StandinPlayer.this.sendMessage(StandinServer.plain(c)); }
            public void sendMessage(ChatMessageType t, BaseComponent... c) {
                // Action-bar text is only printed and never added to the received messages; every
                // other type, chat and system included, goes through sendMessage.
                if (t == ChatMessageType.ACTION_BAR) server.print("[actionbar " + name + "] " + StandinServer.plain(c));
                else sendMessage(c);
            }
        };
    }
    public void hidePlayer(Player p) { hidePlayer(null, p); }
    public void hidePlayer(Plugin plugin, Player p) {
        hiddenBy.computeIfAbsent(p.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin == null ? server : plugin);
        forget(p);
    }
    public void showPlayer(Player p) { showPlayer(null, p); }
    public void showPlayer(Plugin plugin, Player p) {
        Set<Object> by = hiddenBy.get(p.getUniqueId());
        if (by == null || !by.remove(plugin == null ? server : plugin) || !by.isEmpty()) return;
        hiddenBy.remove(p.getUniqueId());
        if (p.isOnline()) { sendInfo(List.of((StandinPlayer) p)); spawn((StandinPlayer) p); }
    }
    // A disabled plugin hides nobody any more
    public void showAll(Plugin plugin) { for (StandinPlayer p : server.online) showPlayer(plugin, p); }
    public boolean canSee(Player p) { return !hiddenBy.containsKey(p.getUniqueId()); }
    private boolean send(PacketContainer packet) { return !server.protocolLib || ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet); }
    // Player info about those of the players this one can see; the entries let through join its tab list
    public void sendInfo(List<StandinPlayer> players) {
        List<PlayerInfoData> list = new ArrayList<>();
        for (StandinPlayer p : players) if (canSee(p)) list.add(new PlayerInfoData(new WrappedGameProfile(p.id, p.name)));
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO);
        packet.getPlayerInfoAction().write(0, EnumWrappers.PlayerInfoAction.ADD_PLAYER);
        packet.getPlayerInfoDataLists().write(server.infoIndex, list);
        if (!list.isEmpty() && send(packet)) packet.getPlayerInfoDataLists().read(server.infoIndex).forEach(d -> tab.add(d.getProfile().getName()));
    }
    public void spawn(StandinPlayer p) {
        PacketContainer packet = new PacketContainer(server.spawnPacket);
        packet.getUUIDs().write(0, p.id);
        if (p != this && p.world.equals(world) && canSee(p) && send(packet)) seen.add(p.name);
    }
    public void forget(Player p) { tab.remove(p.getName()); seen.remove(p.getName()); }
    public int getPing() { return handle.ping; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.messenger.isOutgoingChannelRegistered(source, channel)) throw new IllegalArgumentException("Channel " + channel + " not registered");
        server.print("[to proxy via " + name + "] " + HexFormat.of().formatHex(message));
    }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView openInventory(Inventory inv) {
        server.print("[inventory " + name + "] opened " + (inv instanceof PlayerInventory pi ? ((Player) pi.getHolder()).getName() : inv));
        return open = new InventoryView(inv);
    }
}
