/*
 * Argument checks that throw IllegalArgumentException when any given object is null or any given
 * condition is false. A non-null message is first logged at SEVERE, either to the Bukkit logger
 * when the Bukkit plugin class can be loaded or to the BungeeCord proxy logger otherwise.
 */
package de.landemex.premiumvanish.common.utils;

import java.util.logging.Level;

import javax.annotation.Nullable;

import net.md_5.bungee.api.ProxyServer;

import org.bukkit.Bukkit;

public abstract class Validation {

    public static void checkNotNull(Object... objects) {
        // A null message means a failure throws with an empty message and logs nothing.
        checkNotNull(null, objects);
    }

    public static void checkIsTrue(boolean... conditions) {
        checkIsTrue(null, conditions);
    }

    public static void checkNotNull(@Nullable String message, Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                if (message != null) {
                    log(Level.SEVERE, message);
                }
                // Checking stops at the first failing element, so checkNotNull("x", a, null, b)
                // throws without reading b; an empty argument list never throws.
                throw new IllegalArgumentException(message == null ? "" : message);
            }
        }
    }

    public static void checkIsTrue(@Nullable String message, boolean... conditions) {
        for (boolean condition : conditions) {
            if (!condition) {
                if (message != null) {
                    log(Level.SEVERE, message);
                }
                throw new IllegalArgumentException(message == null ? "" : message);
            }
        }
    }

    private static void log(Level level, String message) {
        try {
            Class.forName("org.bukkit.plugin.java.JavaPlugin");
            Bukkit.getLogger().log(level, message);
        } catch (NullPointerException | ClassNotFoundException ex) {
            ProxyServer.getInstance().getLogger().log(level, message);
        }
    }
}
