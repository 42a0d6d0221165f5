package norbenex.smoothboot;

import java.util.logging.Logger;

public class ThreadPoolManager {
    private final java.util.concurrent.ExecutorService bootExecutor;
    private final Logger log;

    public ThreadPoolManager(SmoothBoot plugin) {
        this.log = plugin.getLogger();
        // Detect available processors
        int cores = Runtime.getRuntime().availableProcessors();

        // --- DYNAMIC OPTIMIZATION FOR CONTAINERS ---
        boolean isContainer = System.getenv("PTERODACTYL") != null || System.getenv("DOCKER") != null;
        // Only the presence of either variable counts; its value is ignored.
        if (isContainer) {
            // Cap threads based on environment
            // If Folia, we allow a bit more parallelism (up to 12), otherwise cap at 6
            int maxCap = SmoothBoot.IS_FOLIA ? 12 : 6;
            // e.g. 16 cores in a non-Folia container gives 6.
            cores = Math.min(cores, maxCap);
        }
        // ---------------------------------------------------------

        // 1. Get Config Values
        int minThreads = plugin.getConfig().getInt("thread-pool.min-threads", 2);
        int configPriority = plugin.getConfig().getInt("thread-pool.priority", 7); // Default to 7 (High)

        // 2. Dynamic Priority Re-calculation for Low-Core Environments
        // Above 4 cores, the config priority is used as is.
        // At 4 cores or fewer, a cap is applied.
        int maxSafePriority = Thread.MAX_PRIORITY;

        // Caps use the core count after the container cap, e.g. 2 cores with the default 7 gives
        // priority 6, 4 cores keeps 7.
        if (cores <= 4) {
            // Low-core machines: Cap at 8
            maxSafePriority = 8;
        }

        // Very low core counts get a stricter cap
        if (cores <= 2) {
            maxSafePriority = 6; // Safe Mode
        }

        // Apply the safe priority
        int finalPriority = Math.min(configPriority, maxSafePriority);

        // 3. Create Thread Pool
        int threadCount = Math.max(minThreads, cores);

        // minThreads is a floor only: 2 cores with min 2 gives 2 threads, 8 cores gives 8.
        this.bootExecutor = java.util.concurrent.Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r, "SmoothBoot-Worker");
            // Daemon workers don't hold the JVM open at exit.
            t.setDaemon(true);
            try {
                t.setPriority(finalPriority);
            } catch (SecurityException ignored) {
                // Priority changes may be denied; keep the default priority
            }
            return t;
        });

        log.info("ThreadPool initialized with " + threadCount + " threads (Priority: " + finalPriority + ")");
    }

    public java.util.concurrent.ExecutorService getBootExecutor() {
        return bootExecutor;
    }

    public void shutdown() {
        bootExecutor.shutdown();
        try {
            // Waits up to 5 seconds for queued work, then interrupts what is still running.
            if (!bootExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                bootExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            bootExecutor.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
