// Stand-in for Bukkit's PluginManager: the loaded plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Hands each later event to the listener's @EventHandler methods that take it. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plug-in of this name, or null. */
    Plugin getPlugin(String name);
}
