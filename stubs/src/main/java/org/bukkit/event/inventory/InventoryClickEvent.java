// Stand-in for Bukkit's InventoryClickEvent: a click on one slot of the view a player has open, in the GUI or in the player's own items.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final HumanEntity whoClicked;
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;
    private final boolean shiftClick;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity whoClicked, InventoryView view, Inventory clickedInventory, int slot, boolean shiftClick) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.shiftClick = shiftClick;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory.getItem(slot);
    }

    public boolean isShiftClick() {
        return shiftClick;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
