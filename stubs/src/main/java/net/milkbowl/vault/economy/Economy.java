// Stand-in for Vault's Economy service: the one call the plug-in makes, paying a player.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
