// Stand-in for Bukkit's InventoryHolder: the owner of an inventory; the plug-in's GUIs have none (null).
package org.bukkit.inventory;

public interface InventoryHolder {
}
