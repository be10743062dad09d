// Stand-in for Bukkit's Material: only the materials the plug-in and its config.yml name.
package org.bukkit;

public enum Material {
    AIR, BARRIER, BEACON, BREAD, CHEST, COOKIE, DRAGON_EGG, FURNACE, GOLD_BLOCK, GOLD_INGOT, GOLDEN_APPLE,
    GRAY_STAINED_GLASS_PANE, IRON_PICKAXE, NETHER_STAR, PURPLE_STAINED_GLASS_PANE, REDSTONE, STONE, WHEAT,
    WRITABLE_BOOK, YELLOW_STAINED_GLASS_PANE;

    /** The material of exactly this name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
