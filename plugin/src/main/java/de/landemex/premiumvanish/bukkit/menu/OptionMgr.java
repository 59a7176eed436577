package de.landemex.premiumvanish.bukkit.menu;

/**
 * Only the type of a field of the main class.
 */
public class OptionMgr {
}
