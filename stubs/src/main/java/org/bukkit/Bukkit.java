/*
 * Stand-in for the Bukkit API (not served by any registry): the static access point to the
 * running server. Only the members the plugin calls.
 */
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {

    private Bukkit() {
    }

    public static Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }
}
