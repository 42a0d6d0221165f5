/*
 * Implements a Runnable whose run() blocks on a one-shot latch until the boot deadline, measured
 * from SmoothBoot.bootStartEpoch plus the threshold. If stop() has not counted the latch down by
 * then, run() logs a single warning with the elapsed time; if stop() comes first, run() ends
 * silently.
 */
package norbenex.smoothboot;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Warns once when boot runs past the threshold, counted from SmoothBoot.bootStartEpoch. stop()
 * ends the wait at once.
 */
public class BootWatchdog implements Runnable {

    private final SmoothBoot plugin;
    private final long threshold;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public BootWatchdog(SmoothBoot plugin, long threshold) {
        this.plugin = plugin;
        this.threshold = threshold;
    }

    @Override
    public void run() {
        // The deadline is absolute, not counted from when run() starts. With bootStartEpoch 1000,
        // threshold 100 and now 1030, the wait is 70 ms. If boot is already past the deadline,
        // remaining is zero or negative and await returns at once.
        long remaining = SmoothBoot.bootStartEpoch + threshold - System.currentTimeMillis();
        try {
            if (!stopped.await(remaining, TimeUnit.MILLISECONDS)) {
                long elapsed = System.currentTimeMillis() - SmoothBoot.bootStartEpoch;
                plugin.getLogger().warning("Boot is taking longer than " + threshold + "ms (" + elapsed + "ms so far).");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        stopped.countDown();
    }
}
