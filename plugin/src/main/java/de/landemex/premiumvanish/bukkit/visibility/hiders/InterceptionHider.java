package de.landemex.premiumvanish.bukkit.visibility.hiders;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.BukkitPlayerHidingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hides through ProtocolLib: the spawn packets of a hidden player, and its player info packets unless it is shown in
 * tab, never reach the viewer.
 */
public class InterceptionHider extends PlayerHider {

    // "hidden player UUID:viewer UUID" of pairs hidden with showInTab
    private final Set<String> shownInTab = ConcurrentHashMap.newKeySet();

    public InterceptionHider(PremiumVanish plugin) {
        super(plugin);
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.PLAYER_INFO, PacketType.Play.Server.NAMED_ENTITY_SPAWN,
                PacketType.Play.Server.SPAWN_ENTITY) {
            @Override
            public void onPacketSending(PacketEvent e) {
                filter(e);
            }
        });
    }

    private void filter(PacketEvent e) {
        Player viewer = e.getPlayer();
        PacketContainer packet = e.getPacket();
        // Players spawn with SPAWN_ENTITY from 1.20.2 on; its UUID is the entity's, so other entities pass
        if (e.getPacketType() == PacketType.Play.Server.NAMED_ENTITY_SPAWN
                || e.getPacketType() == PacketType.Play.Server.SPAWN_ENTITY) {
            if (isHiddenFrom(packet.getUUIDs().read(0), viewer, false)) e.setCancelled(true);
            return;
        }
        // Before 1.19.3 removals are player info packets too; they always pass. From 1.19.3 on the packet's first
        // collection is its set of actions and the second the entries.
        boolean newInfo = plugin.versionMgr.is_1_19_3_OrHigher();
        if (!newInfo && packet.getPlayerInfoAction().read(0) == EnumWrappers.PlayerInfoAction.REMOVE_PLAYER) return;
        int index = newInfo ? 1 : 0;
        List<PlayerInfoData> entries = packet.getPlayerInfoDataLists().read(index);
        List<PlayerInfoData> kept = new ArrayList<>();
        for (PlayerInfoData entry : entries) {
            if (!isHiddenFrom(entry.getProfile().getUUID(), viewer, true)) kept.add(entry);
        }
        if (kept.isEmpty()) e.setCancelled(true);
        else if (kept.size() != entries.size()) packet.getPlayerInfoDataLists().write(index, kept);
    }

    private boolean isHiddenFrom(UUID uuid, Player viewer, boolean tab) {
        Player player = Bukkit.getPlayer(uuid);
        return player != null && isHidden(player, viewer)
                && !(tab && shownInTab.contains(uuid + ":" + viewer.getUniqueId()));
    }

    @Override
    public String getName() {
        return "Interception";
    }

    @Override
    public boolean supportsShowInTab() {
        return true;
    }

    @Override
    public boolean supportsHideInTab() {
        return true;
    }

    @Override
    public boolean supportsShowInGame() {
        return false;
    }

    @Override
    public boolean setHidden(Player player, Player viewer, boolean hidden, boolean showInTab) {
        String pair = player.getUniqueId() + ":" + viewer.getUniqueId();
        if (hidden && showInTab) shownInTab.add(pair);
        else shownInTab.remove(pair);
        if (!super.setHidden(player, viewer, hidden, showInTab)) return false;
        // Resend the player to the viewer so the packet listener applies; a player hidden through Bukkit gets its
        // packets when it is shown again
        if (viewer.canSee(player)) {
            BukkitPlayerHidingUtil.hidePlayer(player, viewer, plugin);
            BukkitPlayerHidingUtil.showPlayer(player, viewer, plugin);
        }
        return true;
    }
}
