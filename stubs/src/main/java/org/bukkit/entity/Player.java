// Stand-in for Bukkit's Player: the sender of a command, the clicker in a GUI and the one Vault pays.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean hasPermission(String permission);
}
