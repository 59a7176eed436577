/*
 * Hides a player from a viewer by running two hiders, Prevention and Interception, after the base
 * PlayerHider accepts the change. The constructor reuses the hider instances it finds by name in
 * getHiders() and creates a hider only when none is found. setHidden applies both inner hiders in
 * an order chosen by is_1_19_3_OrHigher. In each case, unhiding runs them in the reverse of the
 * hiding order.
 */
package de.landemex.premiumvanish.bukkit.visibility.hiders;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import org.bukkit.entity.Player;

/**
 * This hider combines the Prevention and the Interception hider.
 */
public class HybridHider extends PlayerHider {

    private PreventionHider preventionHider;
    private InterceptionHider interceptionHider;

    /**
     * Names are matched case-insensitively, and each match is cast to the class of that name. A
     * hider that reports one of these names but is of another class causes a ClassCastException.
     */
    public HybridHider(PremiumVanish plugin) {
        super(plugin);
        // get existing hiders from super class
        for (var hider : getHiders()) {
            if (hider.getName().equalsIgnoreCase("Interception")) {
                this.interceptionHider = (InterceptionHider) hider;
            }
            if (hider.getName().equalsIgnoreCase("Prevention")) {
                this.preventionHider = (PreventionHider) hider;
            }
        }
        if (preventionHider == null) {
            preventionHider = new PreventionHider(plugin);
        }
        if (interceptionHider == null) {
            interceptionHider = new InterceptionHider(plugin);
        }
    }

    @Override
    public String getName() {
        return "Hybrid";
    }

    @Override
    public boolean supportsShowInTab() {
        return false;
    }

    @Override
    public boolean supportsHideInTab() {
        return true;
    }

    @Override
    public boolean supportsShowInGame() {
        return false;
    }

    /**
     * Returns false and leaves both inner hiders untouched when the base class rejects the change.
     * Otherwise it returns true without checking what the inner calls return.
     */
    @Override
    public boolean setHidden(Player player, Player viewer, boolean hidden, boolean showInTab) {
        if (super.setHidden(player, viewer, hidden, showInTab)) {
            // both hiders are applied; the order depends on the server version
            if (plugin.versionMgr.is_1_19_3_OrHigher()) {
                if (hidden) {
                    preventionHider.setHidden(player, viewer, true, showInTab);
                    interceptionHider.setHidden(player, viewer, true, showInTab);
                } else {
                    interceptionHider.setHidden(player, viewer, false, showInTab);
                    preventionHider.setHidden(player, viewer, false, showInTab);
                }
            } else {
                if (hidden) {
                    interceptionHider.setHidden(player, viewer, true, showInTab);
                    preventionHider.setHidden(player, viewer, true, showInTab);
                } else {
                    preventionHider.setHidden(player, viewer, false, showInTab);
                    interceptionHider.setHidden(player, viewer, false, showInTab);
                }
            }
            return true;
        }
        return false;
    }
}
