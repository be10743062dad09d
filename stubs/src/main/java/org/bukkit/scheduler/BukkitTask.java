// Stand-in for Bukkit's BukkitTask: a scheduled task, as handed back by the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
