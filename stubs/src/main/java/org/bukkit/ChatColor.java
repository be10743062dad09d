// Stand-in for Bukkit's ChatColor: the colours the plug-in uses; toString gives the section-sign code.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
