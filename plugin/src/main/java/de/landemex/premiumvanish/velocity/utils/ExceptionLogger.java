/*
 * Writes a report for an unexpected exception to the Velocity plugin's log. The report holds the
 * exception message, the proxy name and version, this plugin's version, the other installed
 * plugins with their versions, and the stack trace. If building the report throws, it falls back
 * to printing both stack traces. The private constructor keeps the static-only class from being
 * created.
 */
package de.landemex.premiumvanish.velocity.utils;

import com.velocitypowered.api.plugin.PluginContainer;

import de.landemex.premiumvanish.common.utils.Annotations;
import de.landemex.premiumvanish.velocity.PremiumVanishVelocity;

import java.util.logging.Level;

public class ExceptionLogger {

  private ExceptionLogger() {
  }

  @Annotations.ThreadSafe
  public static void logException(Throwable e, PremiumVanishVelocity velocity) {
    try {
      velocity.log(Level.WARNING, "Unknown exception occurred!");
      velocity.log(Level.WARNING, "Please report this issue!");
      velocity.log(Level.WARNING, "Message: ");
      // A null message prints as "  null".
      velocity.log(Level.WARNING, "  " + e.getMessage());
      velocity.log(Level.WARNING, "General information: ");
      StringBuilder builder = new StringBuilder();
      for (PluginContainer pluginContainer : velocity.getServer().getPluginManager().getPlugins()) {
        // Skips this plugin itself, matched by name ignoring case, because it is reported
        // separately as PluginVersion.
        if (pluginContainer.getDescription().getName().orElse("Cant find PV name").equalsIgnoreCase("PremiumVanish")) {
          continue;
        }
        // Each entry reads "Name vVersion, ", e.g. "Foo v1.2, ", with the fallback text when the
        // name or version is missing.
        builder.append(pluginContainer.getDescription().getName().orElse("Cant find plugin name")).append(" v")
            .append(pluginContainer.getDescription().getVersion().orElse("Cant find plugin version")).append(", ");
      }
      // Cuts the last ", " off the list; with no plugin besides this one the list stays empty.
      String pluginNames = builder.substring(0, Math.max(0, builder.length() - 2));
      velocity.log(Level.WARNING, "  ProxyVersion: " + velocity.getServer().getVersion().getName() + " "
          + velocity.getServer().getVersion().getVersion());
      // Looked up by id premiumvanish; without a match the PluginVersion line is left out.
      if (velocity.getServer().getPluginManager().getPlugin("premiumvanish").isPresent()) {
        velocity.log(Level.WARNING, "  PluginVersion: "
            + velocity.getServer().getPluginManager().getPlugin("premiumvanish").get().getDescription().getVersion().orElse("Cant find PV version"));
      }
      velocity.log(Level.WARNING, "  ProxyPlugins: " + pluginNames);
      velocity.log(Level.WARNING, "StackTrace: ");
      // Goes to standard error, not through velocity.log.
      e.printStackTrace();
      velocity.log(Level.WARNING, "Please include this information");
      velocity.log(Level.WARNING, "if you report the issue.");
    } catch (Exception secondException) {
      // Reached when any part of the report throws, so the original exception is still printed,
      // now next to the second one.
      velocity.log(Level.WARNING, "An exception occurred while trying to print " +
          "a detailed stacktrace, printing an undetailed stacktrace of both " +
          "exceptions:");
      velocity.log(Level.SEVERE, "ORIGINAL EXCEPTION:");
      e.printStackTrace();
      velocity.log(Level.SEVERE, "SECOND EXCEPTION:");
      secondException.printStackTrace();
    }
  }
}
