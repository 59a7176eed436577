// Stand-in for Velocity's Command: anything the CommandManager can register.
package com.velocitypowered.api.command;

public interface Command {
}
