// Stand-in for Velocity's ConnectionRequestBuilder: a request to move a player to a server.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {
    void fireAndForget();
}
