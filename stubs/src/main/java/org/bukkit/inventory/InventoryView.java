// Stand-in for Bukkit's InventoryView: what a player has open, with its title.
package org.bukkit.inventory;

public interface InventoryView {
    String getTitle();

    Inventory getTopInventory();
}
