/* Stand-in for the Bukkit API. */
package org.bukkit.entity;
import org.bukkit.inventory.*;
public interface HumanEntity extends Entity { PlayerInventory getInventory(); InventoryView openInventory(Inventory inventory); }
