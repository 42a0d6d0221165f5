// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/** Sync timers run on the main thread as it ticks; async timers on the server's pool. A tick is 50 ms. */
public class BukkitScheduler {
    private static final class Timer {
        final Runnable task;
        final long period;
        long wait;

        Timer(Runnable task, long delay, long period) {
            this.task = task;
            this.wait = delay;
            this.period = period;
        }
    }

    private final List<Timer> timers = new ArrayList<>();
    private final ScheduledExecutorService pool;

    public BukkitScheduler(ScheduledExecutorService pool) {
        this.pool = pool;
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        timers.add(new Timer(task, delay, period));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        pool.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    /** Called by the main thread once a tick. */
    public void tick() {
        for (Timer timer : new ArrayList<>(timers)) {
            if (--timer.wait <= 0) {
                timer.wait = timer.period;
                timer.task.run();
            }
        }
    }
}
