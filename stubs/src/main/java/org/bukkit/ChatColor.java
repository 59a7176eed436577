/* Stand-in for the Bukkit API. */
package org.bukkit;
public enum ChatColor {
    RED;
    /**
     * Keeps the code letter's case, unlike Bukkit, which lowercases it.
     */
    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote("" + alt) + "(?=[0-9A-FK-ORXa-fk-orx])", "\u00a7");
    }
    @Override public String toString() { return "\u00a7c"; }
}
