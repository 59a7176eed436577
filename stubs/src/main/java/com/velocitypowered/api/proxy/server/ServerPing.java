// Stand-in for Velocity's ServerPing: the server list answer, here only its online player count.
package com.velocitypowered.api.proxy.server;

import java.util.Optional;

public final class ServerPing {
    private final Players players;

    public ServerPing(Players players) {
        this.players = players;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    /**
     * Copies only the online count and throws when players is null; Velocity's copies every field
     * and handles that case.
     */
    public Builder asBuilder() {
        return new Builder().onlinePlayers(players.getOnline());
    }

    public static final class Players {
        private final int online;

        public Players(int online) {
            this.online = online;
        }

        public int getOnline() {
            return online;
        }
    }

    public static final class Builder {
        private int onlinePlayers;

        public Builder onlinePlayers(int onlinePlayers) {
            this.onlinePlayers = onlinePlayers;
            return this;
        }

        public ServerPing build() {
            return new ServerPing(new Players(onlinePlayers));
        }
    }
}
