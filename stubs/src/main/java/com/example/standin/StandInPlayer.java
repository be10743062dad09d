// Part of the stand-in Bukkit server: a player who joined by name; an op has every permission, others none.
package com.example.standin;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

class StandInPlayer implements Player {
    private final String name;
    private final boolean op;
    private final PrintStream out;
    private final StandInInventory inventory = new StandInInventory(36, "Inventory");
    private final InventoryView craftingView = new View(new StandInInventory(5, "Crafting"));
    private InventoryView openView = craftingView;
    boolean online = true;

    StandInPlayer(String name, boolean op, PrintStream out) {
        this.name = name;
        this.op = op;
        this.out = out;
    }

    @Override
    public UUID getUniqueId() {
        return StandInServer.uuidOf(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the permission: an op gets every one and others none, whereas Bukkit also
        // applies each permission's default.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("to " + name + ": " + StandInServer.plain(message));
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new View((StandInInventory) inventory);
        return openView;
    }

    @Override
    public void closeInventory() {
        // Fires no InventoryCloseEvent, which Bukkit does.
        openView = craftingView;
    }

    private static final class View implements InventoryView {
        private final StandInInventory top;

        View(StandInInventory top) {
            this.top = top;
        }

        @Override
        public String getTitle() {
            return top.title;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }
    }
}
