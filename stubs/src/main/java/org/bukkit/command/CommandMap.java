/* Stand-in for the Bukkit API. */
package org.bukkit.command;
public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    boolean dispatch(CommandSender sender, String commandLine);
}
