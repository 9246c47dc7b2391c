// Stand-in for the Bukkit API, not the real one: runs tasks on the stand-in server's ticks, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task once, delay ticks from now; a delay of 0 or less means the next tick. */
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs the task delay ticks from now, then every period ticks until it is cancelled. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.isCancelled() && task.nextRun <= currentTick) {
                task.runnable.run();
                // Period 0 runs once here; Bukkit's runTaskTimer repeats it every tick.
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    task.cancel();
                }
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
