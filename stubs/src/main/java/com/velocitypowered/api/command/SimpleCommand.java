// Stand-in for Velocity's SimpleCommand: a command getting its arguments split at spaces.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
