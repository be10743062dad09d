// Stand-in for Bukkit's PlayerInventory: a player's own items, slot 0 being the one held in the main hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held stack, or an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
}
