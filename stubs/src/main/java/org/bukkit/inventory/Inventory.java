// Stand-in for Bukkit's Inventory: numbered slots that keep the item stacks put into them.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    void setItem(int index, ItemStack item);

    /** The stack stored in the slot itself, so that changes to it show; null when the slot is empty. */
    ItemStack getItem(int index);

    /** Puts each stack into the first empty slot; the ones that did not fit are returned by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
