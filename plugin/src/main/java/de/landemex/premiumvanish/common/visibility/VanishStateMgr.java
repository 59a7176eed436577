package de.landemex.premiumvanish.common.visibility;

import de.landemex.premiumvanish.common.utils.Annotations;
import de.landemex.premiumvanish.common.utils.ExceptionHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Keeps the set of vanished players who are online here, and reaches the stored vanish state
 * through the subclass.
 */
public abstract class VanishStateMgr {

    // Replaced as a whole on every change, so readers iterate a snapshot that never changes.
    private volatile Set<UUID> onlineVanishedPlayers = Collections.emptySet();

    @Annotations.ThreadSafe
    public Set<UUID> getOnlineVanishedPlayers() {
        return onlineVanishedPlayers;
    }

    @Annotations.ThreadSafe
    public boolean isOnlineVanished(UUID uuid) {
        return onlineVanishedPlayers.contains(uuid);
    }

    @Annotations.ThreadSafe
    public synchronized void setOnlineVanishedState(UUID uuid, boolean vanished) {
        Set<UUID> players = new HashSet<>(onlineVanishedPlayers);
        if (vanished) players.add(uuid);
        else players.remove(uuid);
        onlineVanishedPlayers = Collections.unmodifiableSet(players);
    }

    @Annotations.ThreadSafe
    public synchronized void setOnlineVanishedPlayers(Set<UUID> players) {
        onlineVanishedPlayers = Collections.unmodifiableSet(new HashSet<>(players));
    }

    public abstract boolean isStateVanished(UUID uuid);

    /**
     * Stores the state; afterwards runs once it is stored, a failure goes to the handler.
     */
    public abstract void setStateVanished(UUID uuid, String name, boolean vanished,
                                          @Nullable ExceptionHandler exceptionHandler,
                                          @Nullable Runnable afterwards);
}
