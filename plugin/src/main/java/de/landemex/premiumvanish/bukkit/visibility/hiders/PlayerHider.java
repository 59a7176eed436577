package de.landemex.premiumvanish.bukkit.visibility.hiders;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * A way of hiding a player from a viewer. Each hider records which players it hides from whom.
 */
public abstract class PlayerHider {

    private static final List<PlayerHider> hiders = new CopyOnWriteArrayList<>();

    protected PremiumVanish plugin;
    // hidden player -> viewers it is hidden from
    private final Map<UUID, Set<UUID>> hiddenPairs = new ConcurrentHashMap<>();

    protected PlayerHider(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public static void registerHider(PlayerHider hider) {
        hiders.add(hider);
    }

    /**
     * Falls back to the Prevention hider for an unknown name.
     */
    public static PlayerHider getHider(String name) {
        PlayerHider prevention = null;
        for (PlayerHider hider : hiders) {
            if (hider.getName().equalsIgnoreCase(name)) return hider;
            if (hider.getName().equalsIgnoreCase("Prevention")) prevention = hider;
        }
        return prevention;
    }

    public static List<PlayerHider> getHiders() {
        return hiders;
    }

    public static void clearHiders() {
        hiders.clear();
    }

    /**
     * Drops every pair with this player in all registered hiders.
     */
    public static void removePlayer(Player player) {
        for (PlayerHider hider : hiders) {
            hider.hiddenPairs.remove(player.getUniqueId());
            for (Set<UUID> viewers : hider.hiddenPairs.values()) viewers.remove(player.getUniqueId());
        }
    }

    public abstract String getName();

    public abstract boolean supportsShowInTab();

    public abstract boolean supportsHideInTab();

    public abstract boolean supportsShowInGame();

    /**
     * Records the pair; returns whether the player's state towards that viewer changed.
     */
    public boolean setHidden(Player player, Player viewer, boolean hidden, boolean showInTab) {
        Set<UUID> viewers = hiddenPairs.computeIfAbsent(player.getUniqueId(), uuid -> ConcurrentHashMap.newKeySet());
        return hidden ? viewers.add(viewer.getUniqueId()) : viewers.remove(viewer.getUniqueId());
    }

    public boolean setHidden(Player player, Player viewer, boolean hidden) {
        return setHidden(player, viewer, hidden, false);
    }

    public boolean isHidden(Player player, Player viewer) {
        Set<UUID> viewers = hiddenPairs.get(player.getUniqueId());
        return viewers != null && viewers.contains(viewer.getUniqueId());
    }
}
