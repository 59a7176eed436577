/*
 * Resets requiresUpdate, then, unless the check is turned off (it is on by default), reads the
 * first line of the configured URL on an async task. It sets requiresUpdate when that version is
 * newer than the running one.
 */
package de.landemex.premiumvanish.bukkit.net;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

/**
 * With MiscellaneousOptions.UpdateChecker.Enable, reads the newest version (first line at
 * MiscellaneousOptions.UpdateChecker.URL) asynchronously and sets plugin.requiresUpdate.
 */
public class VersionChecker {

    private final PremiumVanish plugin;

    public VersionChecker(PremiumVanish plugin) {
        this.plugin = plugin;
        // Reset before the async check, so a value from an earlier run does not linger while the
        // check runs or if it fails.
        plugin.requiresUpdate = false;
        if (plugin.settings.getBoolean("MiscellaneousOptions.UpdateChecker.Enable", true)) {
            plugin.scheduleAsync(this::checkForUpdate);
        }
    }

    private void checkForUpdate() {
        String url = plugin.settings.getString("MiscellaneousOptions.UpdateChecker.URL");
        try {
            URLConnection connection = new URL(url).openConnection();
            // Both timeouts are 5000 ms, so an unreachable host ends the check after about 5
            // seconds instead of holding the task.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String newest = in.readLine();
                // An empty response (a null line) counts as no update. The line is trimmed, and
                // compareVersions must be positive, meaning the remote version is newer.
                plugin.requiresUpdate = newest != null && plugin.versionMgr
                        .compareVersions(newest.trim(), plugin.getDescription().getVersion()) > 0;
            }
        } catch (Exception e) {
            // Any failure, including a missing URL setting, only logs a warning and leaves
            // requiresUpdate false.
            plugin.log(Level.WARNING, "Could not check for updates at " + url + ": " + e);
        }
    }
}
