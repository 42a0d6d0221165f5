// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Paper's scheduler off the main thread, in real time units. */
public class AsyncScheduler {
    private final ScheduledExecutorService pool;

    public AsyncScheduler(ScheduledExecutorService pool) {
        this.pool = pool;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        ScheduledTask scheduled = new ScheduledTask() {
        };
        pool.scheduleAtFixedRate(() -> task.accept(scheduled), initialDelay, period, unit);
        return scheduled;
    }
}
