// Stand-in for Velocity's CommandManager: registering an alias replaces the command it had.
package com.velocitypowered.api.command;

public interface CommandManager {
    void register(String alias, Command command, String... otherAliases);
}
