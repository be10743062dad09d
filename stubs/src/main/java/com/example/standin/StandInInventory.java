// Part of the stand-in Bukkit server: an inventory of numbered slots, a GUI's or a player's own.
package com.example.standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements PlayerInventory {
    final String title;
    private final ItemStack[] slots;

    StandInInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /**
     * Unlike Bukkit, this never merges into partial stacks; each item takes the first empty slot.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftOver = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = 0;
            while (free < slots.length && slots[free] != null && slots[free].getType() != Material.AIR) {
                free++;
            }
            if (free < slots.length) {
                slots[free] = items[i];
            } else {
                leftOver.put(i, items[i]);
            }
        }
        return leftOver;
    }

    /**
     * Always slot 0, not Bukkit's selected hotbar slot.
     */
    @Override
    public ItemStack getItemInMainHand() {
        return slots[0] != null ? slots[0] : new ItemStack(Material.AIR);
    }
}
