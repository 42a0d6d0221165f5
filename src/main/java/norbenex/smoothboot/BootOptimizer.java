/*
 * Measures the host at plugin startup, applies a fixed sequence of JVM and server tweaks, and
 * times each step for a final report. The constructor takes the requested boot mode from config
 * and flags a container from environment variables. applyEarlyOptimizations then derives the
 * effective core count, the burden level and a possibly replaced boot mode, and the later steps
 * branch on these. Each step runs inline through runTask, which records its duration in an
 * insertion-ordered map that logBootSummary prints. Boot time is measured from the moment this
 * object is constructed.
 */
package norbenex.smoothboot;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class BootOptimizer {
    
    private final SmoothBoot plugin;
    private final ThreadPoolManager threadPoolManager;
    private final Logger log;
    private final long bootStartTime;
    /**
     * Keyed by step name in the order first recorded, so the summary lists steps in run order;
     * recording a name again replaces its time but keeps its place.
     */
    private final Map<String, Long> benchmarks = new LinkedHashMap<>();
    private final BurdenDetector burdenDetector;
    private final ThreadTweak threadTweak;
    
    /**
     * Both start at defaults and are replaced in applyEarlyOptimizations; before that call the
     * getters report LOW and the configured mode.
     */
    private BurdenLevel serverBurden = BurdenLevel.LOW;
    private BootMode bootMode = BootMode.NORMAL;
    private boolean isContainer = false;

    public BootOptimizer(SmoothBoot plugin, ThreadPoolManager threadPoolManager) {
        this.plugin = plugin;
        this.threadPoolManager = threadPoolManager;
        this.log = plugin.getLogger();
        this.bootStartTime = System.currentTimeMillis();
        this.burdenDetector = new BurdenDetector(log);
        this.threadTweak = new ThreadTweak(log);
        
        // The value is upper-cased before it is matched against enum names, so "aggressive"
        // selects AGGRESSIVE; an unknown name falls back to NORMAL.
        String modeStr = plugin.getConfig().getString("boot-mode", "NORMAL").toUpperCase();
        try {
            this.bootMode = BootMode.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            this.bootMode = BootMode.NORMAL;
        }
        
        // Only the presence of either variable counts, whatever its value; outside a container the
        // cgroup files are never read.
        this.isContainer = System.getenv("PTERODACTYL") != null || 
                          System.getenv("DOCKER") != null;
    }

    /**
     * Returns the smaller of the JVM's count and the cgroup CPU quota rounded up, trying the
     * cgroup v2 file first and then v1; any read or parse error, an unlimited quota or a missing
     * file leaves the JVM count.
     */
    private int detectActualCores(int jvmCores) {
        if (!isContainer) return jvmCores;
        
        try {
            Path cgroupV2 = Paths.get("/sys/fs/cgroup/cpu.max");
            if (Files.exists(cgroupV2)) {
                String content = Files.readString(cgroupV2).trim();
                String[] parts = content.split(" ");
                // cpu.max holds "quota period", e.g. "150000 100000" gives ceil(1.5) = 2 cores;
                // "max" means no limit and is skipped.
                if (parts.length == 2 && !parts[0].equals("max")) {
                    long quota = Long.parseLong(parts[0]);
                    long period = Long.parseLong(parts[1]);
                    int calculatedCores = (int) Math.ceil((double) quota / period);
                    if (calculatedCores > 0) return Math.min(jvmCores, calculatedCores);
                }
            }

            Path quotaPath = Paths.get("/sys/fs/cgroup/cpu/cpu.cfs_quota_us");
            Path periodPath = Paths.get("/sys/fs/cgroup/cpu/cpu.cfs_period_us");
            if (Files.exists(quotaPath) && Files.exists(periodPath)) {
                long quota = Long.parseLong(Files.readString(quotaPath).trim());
                long period = Long.parseLong(Files.readString(periodPath).trim());
                // A v1 quota of -1 means unlimited, so only a positive quota caps the count.
                if (quota > 0) {
                    int calculatedCores = (int) Math.ceil((double) quota / period);
                    return Math.min(jvmCores, calculatedCores);
                }
            }
        } catch (Exception e) { }
        return jvmCores;
    }

    /**
     * Must run before logBootSummary for the phase timings to exist; burden and the effective mode
     * are settled first because later steps branch on them, and the steps then run one after
     * another on the calling thread.
     */
    public void applyEarlyOptimizations() {
        long start = System.currentTimeMillis();
        logSystemInfo();
        
        Runtime runtime = Runtime.getRuntime();
        int jvmCores = runtime.availableProcessors();
        int cores = detectActualCores(jvmCores);
        // Maximum heap in MiB, e.g. 4294967296 bytes gives 4096.
        long maxMem = runtime.maxMemory() / 1024 / 1024;
        int pluginCount = Bukkit.getPluginManager().getPlugins().length;
        
        serverBurden = burdenDetector.detectLevel(cores, maxMem, pluginCount);
        // May replace the configured mode based on cores and burden, so the steps below see the
        // resolved mode rather than the config value.
        bootMode = burdenDetector.resolveSafeMode(bootMode, cores, serverBurden);
        
        if (isContainer) {
            log.info("Container environment detected. Detected Cores: " + cores + " (JVM reported: " + jvmCores + ")");
        }
        log.info("Starting SmoothBoot in " + bootMode + " mode (Burden: " + serverBurden + ")");

        runTask("ThreadTweak Priorities", () -> {
            if (plugin.getConfig().getBoolean("thread-tweak.enabled", true)) {
                int priority = threadTweak.calculatePriority(bootMode, serverBurden, cores);
                // Because runTask calls the lambda directly, the priority is applied to the thread
                // that called applyEarlyOptimizations.
                threadTweak.apply(Thread.currentThread(), priority);
            }
        });

        runTask("JVM Pre-warm", () -> {
            if (plugin.getConfig().getBoolean("pre-warm.enabled", true)) preWarmJVM();
        });
        
        runTask("Thread Optimization", () -> {
            if (plugin.getConfig().getBoolean("experimental.optimize-fork-join", true)) {
                optimizeServerThreads(cores);
            }
        });

        // Unlike the other steps, this one has no config switch and always runs.
        runTask("Netty Tweaks", this::optimizeNetty);

        runTask("Smart GC", () -> {
            if (plugin.getConfig().getBoolean("experimental.smart-gc", true)) performSmartGC();
        });

        benchmarks.put("Total Early Phase", System.currentTimeMillis() - start);
        log.info("Early optimizations completed.");
    }

    /**
     * Runs the task synchronously and stores its wall-clock time in milliseconds under the name;
     * an exception from the task propagates, records no time and stops the steps after it.
     */
    private void runTask(String name, Runnable task) {
        long start = System.currentTimeMillis();
        task.run();
        benchmarks.put(name, System.currentTimeMillis() - start);
    }

    /**
     * Runs before optimizeNetty, so the Netty lines show the values set at JVM startup, or
     * "default" when a property is unset.
     */
    private void logSystemInfo() {
        log.info("--- System Information ---");
        log.info("OS: " + System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")");
        log.info("JVM: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        
        // Netty info
        log.info("Netty Allocator: " + System.getProperty("io.netty.allocator.type", "default"));
        log.info("Netty Prefer Direct: " + System.getProperty("io.netty.noPreferDirect", "default"));
        log.info("Netty Leak Detection: " + System.getProperty("io.netty.leakDetection.level", "default"));
        log.info("Netty Selector Rebuild Threshold: " + System.getProperty("io.netty.selectorAutoRebuildThreshold", "default"));

        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gc : gcBeans) {
            log.info("GC Strategy: " + gc.getName());
            // Matches substrings of each collector's name, so the warning can appear once per
            // matching collector bean.
            if (gc.getName().contains("Copy") || gc.getName().contains("MarkSweep")) {
                log.warning("You are using a legacy GC. Consider switching to G1GC or ZGC for 1.21.1+");
            }
        }
        
        log.info("--------------------------");
    }

    /**
     * Builds a class list in tiers by boot mode and burden, loads the classes in parallel on the
     * boot executor and waits a bounded time; in NORMAL mode without heavy load the list is 4 + 4
     * + 3 = 11 names plus any configured extras.
     */
    private void preWarmJVM() {
        boolean aggressiveMode = bootMode == BootMode.AGGRESSIVE;
        boolean isLow = bootMode == BootMode.LOW;

        List<String> classesToPreload = new ArrayList<>();
        classesToPreload.addAll(List.of(
            "org.bukkit.Bukkit", "org.bukkit.plugin.PluginManager",
            "com.google.gson.Gson", "java.util.concurrent.ConcurrentHashMap"
        ));

        if (!isLow) {
            classesToPreload.addAll(List.of(
                "org.bukkit.scheduler.BukkitScheduler", "org.bukkit.configuration.file.YamlConfiguration",
                "net.kyori.adventure.text.Component", "java.util.UUID"
            ));
        }

        if (bootMode == BootMode.NORMAL || aggressiveMode) {
            classesToPreload.addAll(List.of(
                "org.bukkit.entity.Player", "org.bukkit.event.Event", "org.bukkit.inventory.ItemStack"
            ));
        }

        // Heavy load adds this tier even when the mode is not AGGRESSIVE.
        if (aggressiveMode || serverBurden == BurdenLevel.HEAVY_LOAD) {
            classesToPreload.addAll(List.of(
                "org.bukkit.util.Vector", "java.util.stream.IntStream",
                "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer"
            ));
        }

        List<String> extraClasses = plugin.getConfig().getStringList("pre-warm.extra-classes");
        classesToPreload.addAll(extraClasses);

        ExecutorService executor = threadPoolManager.getBootExecutor();
        // One count per name, duplicates included, so the wait ends once every submitted task has
        // finished or the timeout passes.
        CountDownLatch latch = new CountDownLatch(classesToPreload.size());

        for (String className : classesToPreload) {
            executor.submit(() -> {
                // Static initializers run only in AGGRESSIVE mode, otherwise classes are just
                // loaded; countDown sits in finally so a failing load still releases the wait.
                try { Class.forName(className, aggressiveMode, getClass().getClassLoader()); } catch (ClassNotFoundException ignored) {} finally { latch.countDown(); }
            });
        }

        // The await result is ignored, so after the timeout the method carries on while loads may
        // still be running, and the log reports the list size rather than how many classes loaded.
        try { latch.await(aggressiveMode ? 5 : 3, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        log.info("Pre-warmed " + classesToPreload.size() + " classes.");
    }

    private void optimizeServerThreads(int availableCores) {
        // Heavy load keeps one core free with a floor of one, so 8 cores give 7 and 1 core gives
        // 1; otherwise every detected core is used.
        int optimalThreads = serverBurden == BurdenLevel.HEAVY_LOAD ? Math.max(1, availableCores - 1) : availableCores;
        try {
            // Set only when unset, so a value given on the JVM command line wins.
            if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
                System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", String.valueOf(optimalThreads));
                // The common pool reads the property only when it is created, so a pool that
                // already exists keeps its own parallelism.
                int applied = java.util.concurrent.ForkJoinPool.getCommonPoolParallelism();
                if (applied == optimalThreads) log.info("Fork/Join parallelism set to: " + optimalThreads);
                else log.info("Fork/Join common pool already exists with parallelism " + applied + "; " + optimalThreads + " was not applied.");
            }
        } catch (SecurityException e) { log.warning("Could not set ForkJoinPool parallelism (SecurityManager restriction)."); }
    }

    /**
     * Overwrites whatever these two properties held at startup; a SecurityException on one does
     * not stop the other from being set.
     */
    private void optimizeNetty() {
        try {
            System.setProperty("io.netty.selectorAutoRebuildThreshold", "512");
            log.info("Netty selectorAutoRebuildThreshold set to 512.");
        } catch (SecurityException e) { log.warning("Could not set Netty selectorAutoRebuildThreshold (SecurityManager restriction)."); }
        
        // Disable leak detection
        try {
            System.setProperty("io.netty.leakDetection.level", "disabled");
            log.info("Netty leakDetection.level set to disabled.");
        } catch (SecurityException e) { log.warning("Could not set Netty leakDetection.level (SecurityManager restriction)."); }
    }

    private void performSmartGC() {
        // With this flag System.gc() does nothing, so the check skips the call and logs the
        // reason.
        boolean explicitGCDisabled = ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+DisableExplicitGC");
        if (explicitGCDisabled) { log.info("Smart GC skipped (-XX:+DisableExplicitGC is set)"); return; }
        
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        // Used heap as a share of the maximum, e.g. 2600 MiB of 4000 MiB is 65.0%, which is not
        // above the default threshold of 65.0.
        double usagePercent = (double) usedMemory / maxMemory * 100.0;
        double threshold = plugin.getConfig().getDouble("experimental.gc-threshold-percent", 65.0);
        
        // HEAVY_LOAD forces a collection whatever the usage.
        if (usagePercent > threshold || serverBurden == BurdenLevel.HEAVY_LOAD) {
            log.info("Smart GC triggered (Memory usage: " + String.format("%.1f", usagePercent) + "% — above threshold)");
            if (serverBurden == BurdenLevel.HEAVY_LOAD) log.info("TIP: If you experience GC lag, try using -XX:+UseZGC or -XX:+UseG1GC");
            System.gc();
        } else log.info("Smart GC skipped (Memory usage: " + String.format("%.1f", usagePercent) + "% — below threshold)");
    }

    public String getServerBurden() { return serverBurden.toString(); }
    public String getBootMode() { return bootMode.toString(); }

    /**
     * Total time runs from this object's construction, not from JVM start.
     */
    public void logBootSummary() {
        long totalTime = System.currentTimeMillis() - bootStartTime;
        int pluginCount = Bukkit.getPluginManager().getPlugins().length;
        
        log.info("==============================================");
        log.info("=== SMOOTHBOOT BENCHMARK & SUMMARY ===");
        log.info("Boot Mode        : " + bootMode);
        log.info("Server Burden    : " + serverBurden);
        log.info("Total Boot Time  : " + totalTime + "ms");
        log.info("Plugins Loaded   : " + pluginCount);
        
        if (plugin.getConfig().getBoolean("monitoring.detailed-benchmarks", true)) {
            log.info("--- Phase Benchmarks ---");
            benchmarks.forEach((name, time) -> log.info("- " + name + ": " + time + "ms"));
        }
        
        // Integer division, e.g. 12345 ms over 20 plugins prints 617; the guard avoids dividing by
        // zero.
        if (pluginCount > 0) log.info("Efficiency       : " + (totalTime / pluginCount) + "ms per plugin");
        log.info("==============================================");
    }

    /**
     * Recomputed on each call, so the value keeps growing after boot.
     */
    public long getTotalBootTime() { return System.currentTimeMillis() - bootStartTime; }
    public int getPluginCount() { return Bukkit.getPluginManager().getPlugins().length; }
}
