/* Stand-in for the Bukkit API. */
package org.bukkit.scoreboard;
public class Objective {
    public String displayName;
    public DisplaySlot slot;
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    @Override public String toString() { return slot + " '" + displayName + "'"; }
}
