/*
 * Schedules the repeating action bar refresh on the plugin's executor when
 * MessageOptions.DisplayActionBar is set. Each future is kept so that disableFeatures can cancel
 * it.
 */
package de.landemex.premiumvanish.bukkit.features;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the repeating tasks.
 */
public class FeatureMgr {

    private final PremiumVanish plugin;
    /**
     * Holds the futures started by enableFeatures. The list is cleared on disable, so a later
     * enable starts from empty.
     */
    private final List<ScheduledFuture<?>> tasks = new ArrayList<>();

    public FeatureMgr(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    public void enableFeatures() {
        if (plugin.settings.getBoolean("MessageOptions.DisplayActionBar")) {
            // The first run comes after 2 seconds, then one every 2 seconds.
            tasks.add(plugin.executorService.scheduleAtFixedRate(plugin.actionbarMgr::sendActionBars,
                    2, 2, TimeUnit.SECONDS));
        }
    }

    public void disableFeatures() {
        // cancel(false) lets a run already in progress finish instead of interrupting it.
        for (ScheduledFuture<?> task : tasks) task.cancel(false);
        tasks.clear();
    }
}
