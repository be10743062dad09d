// Stand-in for Bukkit's HumanEntity: a player's body, with its own inventory and the view it has open.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {
    UUID getUniqueId();

    String getName();

    PlayerInventory getInventory();

    /** The open view; with no GUI open, the player's own crafting view, never null. */
    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
