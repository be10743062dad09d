// Stand-in for Bukkit's BukkitScheduler: tasks run on the server's ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
