/* Stand-in for the Bukkit API. */
package org.bukkit.inventory;
import org.bukkit.entity.HumanEntity;
public interface PlayerInventory extends Inventory { HumanEntity getHolder(); }
