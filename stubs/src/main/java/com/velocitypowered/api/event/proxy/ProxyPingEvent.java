// Stand-in for Velocity's ProxyPingEvent: a server list ping whose answer handlers may replace.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.server.ServerPing;

public final class ProxyPingEvent {
    private ServerPing ping;

    public ProxyPingEvent(ServerPing ping) {
        this.ping = ping;
    }

    public ServerPing getPing() {
        return ping;
    }

    public void setPing(ServerPing ping) {
        this.ping = ping;
    }
}
