// Stand-in for the Bukkit API, not the real one: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
        return task;
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    public void cancel() {
        // Unscheduled: NullPointerException here, IllegalStateException in Bukkit.
        task.cancel();
    }
}
