// Stand-in for Velocity's EventManager: registers objects whose @Subscribe methods get events.
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}
