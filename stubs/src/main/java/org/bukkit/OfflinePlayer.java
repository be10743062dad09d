// Stand-in for Bukkit's OfflinePlayer: a player known by id, whether online or not (Vault pays one).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
