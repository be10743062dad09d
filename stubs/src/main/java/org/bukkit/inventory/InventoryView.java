// Stand-in for Bukkit's InventoryView: what a player has open, with its title, above the player's own items.
package org.bukkit.inventory;

public interface InventoryView {
    String getTitle();

    Inventory getTopInventory();

    Inventory getBottomInventory();
}
