// Stand-in for Bukkit's ItemStack: a material with a display name and lore kept in its meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy of the meta: changes show only once it is set back. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((Meta) itemMeta).copy();
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        Meta copy() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.setLore(lore);
            return copy;
        }
    }
}
