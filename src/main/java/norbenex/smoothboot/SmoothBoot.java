/*
 * Times server startup and records it. onLoad stores the boot start, optionally starts a watchdog
 * thread, builds the thread pool and then the optimizers, and applies early optimizations.
 * onEnable stops the watchdog, schedules the live monitor, registers the dashboard, listener and
 * command handlers, logs a summary and appends one line to the boot history. Between those, each
 * plugin enable event stores the time since the previous enable or world load. onEnable relies on
 * the boot optimizer created in onLoad.
 */
package norbenex.smoothboot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class SmoothBoot extends JavaPlugin implements Listener {
    /**
     * Set in onLoad; it reads 0 until then.
     */
    public static long bootStartEpoch = 0;
    /**
     * Fixed once by the static initializer below; the thread pool reads it to pick its container
     * cap and onEnable reads it to pick a scheduler.
     */
    public static boolean IS_FOLIA = false;
    private static SmoothBoot instance;
    private BootOptimizer bootOptimizer;
    private ThreadPoolManager threadPoolManager;
    private LiveMonitor liveMonitor;
    private BootWatchdog watchdog;
    /**
     * Keeps insertion order, so entries follow enable order; a plugin name seen twice keeps its
     * first position but takes the newer duration.
     */
    private final Map<String, Long> pluginLoadTimes = Collections.synchronizedMap(new LinkedHashMap<>());
    private long lastEnableTimestamp;

    static {
        try {
            // Loading succeeds only where this class exists, so its presence alone marks a Folia
            // server.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            IS_FOLIA = true;
        } catch (ClassNotFoundException e) {
            IS_FOLIA = false;
        }
    }

    @Override
    public void onLoad() {
        bootStartEpoch = System.currentTimeMillis();
        // Starting the baseline at boot means the first recorded enable also counts all load time
        // before it.
        this.lastEnableTimestamp = bootStartEpoch;
        instance = this;
        // Writes the bundled config only when none exists, so the reads below see a real file.
        saveDefaultConfig();

        // Start Boot Watchdog if enabled
        if (getConfig().getBoolean("monitoring.boot-watchdog.enabled", true)) {
            long threshold = getConfig().getLong("monitoring.boot-watchdog.threshold", 10000);
            watchdog = new BootWatchdog(this, threshold);
            // A separate thread keeps the watchdog running while the server thread is busy
            // loading; onEnable stops it.
            new Thread(watchdog, "SmoothBoot-Watchdog").start();
        }

        long start = System.currentTimeMillis();

        getLogger().info("=== SmoothBoot v1.2.4-RELEASE by Tobrin ===");
        getLogger().info("Initializing advanced boot and network optimizations...");

        // Initialize ThreadPoolManager first; the boot optimizer depends on it
        this.threadPoolManager = new ThreadPoolManager(this);

        // Initialize optimizers
        this.bootOptimizer = new BootOptimizer(this, threadPoolManager);
        NetworkOptimizer networkOptimizer = new NetworkOptimizer(this);

        // Apply early optimizations
        bootOptimizer.applyEarlyOptimizations();
        networkOptimizer.applyPacketOptimizations();

        // Covers only optimizer setup, not the watchdog start above.
        long elapsed = System.currentTimeMillis() - start;
        getLogger().info("All optimizations completed in " + elapsed + "ms");
    }

    @Override
    public void onEnable() {
        // The listener is registered further down, so only plugins enabled after this method get
        // recorded, each measured from this baseline onward.
        this.lastEnableTimestamp = System.currentTimeMillis();
        // watchdog stays null when it was disabled in the config.
        if (watchdog != null) {
            watchdog.stop();
        }
        getLogger().info("SmoothBoot by Tobrin is now active.");
        if (IS_FOLIA) {
            getLogger().info("Folia environment detected - Using regional multithreading.");
        }
        getLogger().info("All optimizations are running in the background.");

        // Initialize Live Monitor
        if (getConfig().getBoolean("monitoring.live-monitor.enabled", true)) {
            liveMonitor = new LiveMonitor(this);
            int interval = getConfig().getInt("monitoring.live-monitor.refresh-interval", 30);

            // Folia's async scheduler takes seconds directly (first run after 5 s); the Bukkit
            // branch works in ticks, so 100 ticks is the delay and a 30 s interval becomes 30 * 20
            // = 600 ticks.
            if (IS_FOLIA) {
                Bukkit.getAsyncScheduler()
                        .runAtFixedRate(this, (task) -> liveMonitor.run(), 5, interval, TimeUnit.SECONDS);
            } else {
                // Tick Counter for accurate TPS (Bukkit/Spigot)
                Bukkit.getScheduler().runTaskTimer(this, () -> {
                    // Runs every tick on the server thread so the manual TPS figure counts real
                    // ticks.
                    liveMonitor.tick();
                    liveMonitor.updateTpsManual();
                }, 1, 1);
                // Async runner for the live monitor
                Bukkit.getScheduler().runTaskTimerAsynchronously(this, liveMonitor, 100, interval * 20L);
            }
            getLogger().info("Live monitoring started (Refresh: " + interval + "s).");
        }

        // Initialize Dashboard Handler
        DashboardHandler dashboardHandler = new DashboardHandler(this,
                bootOptimizer, liveMonitor);
        // liveMonitor is still null here when live monitoring is disabled, and the handlers
        // receive it as is.
        getServer().getPluginManager().registerEvents(dashboardHandler, this);

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        CommandHandler handler = new CommandHandler(this, bootOptimizer, liveMonitor, dashboardHandler);
        getCommand("smoothboot").setExecutor(handler);
        getCommand("smoothboot").setTabCompleter(handler);

        // Log boot summary
        bootOptimizer.logBootSummary();

        // Handle boot history
        saveBootHistory();
    }

    /**
     * MONITOR priority runs after every other priority for this event.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onPluginEnable(org.bukkit.event.server.PluginEnableEvent event) {
        long now = System.currentTimeMillis();
        // With a baseline of 1000 and an enable at 1350, this plugin is recorded as taking 350 ms.
        long duration = now - lastEnableTimestamp;
        pluginLoadTimes.put(event.getPlugin().getName(), duration);
        this.lastEnableTimestamp = now;
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onWorldLoad(org.bukkit.event.world.WorldLoadEvent event) {
        // Reset baseline after world load to avoid counting world gen as plugin
        // enable time
        this.lastEnableTimestamp = System.currentTimeMillis();
    }

    public Map<String, Long> getPluginLoadTimes() {
        // A read-only view, not a copy, so later enables show through it.
        return Collections.unmodifiableMap(pluginLoadTimes);
    }

    private void saveBootHistory() {
        // History is on unless the config turns it off.
        if (!getConfig().getBoolean("monitoring.boot-history.enabled", true)) {
            return;
        }

        // Same path that getBootHistoryFile returns.
        File historyFile = new File(getDataFolder(), "boot-history.yml");
        try {
            if (!historyFile.exists()) {
                // A failed createNewFile throws IOException, which the outer catch logs.
                historyFile.getParentFile().mkdirs();
                historyFile.createNewFile();
            }

            // Record simple boot metrics as one appended line
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = dateFormat.format(new java.util.Date());
            // These totals come from the boot optimizer built in onLoad.
            long bootTime = bootOptimizer.getTotalBootTime();
            int pluginCount = bootOptimizer.getPluginCount();
            String bootMode = bootOptimizer.getBootMode();
            String serverBurden = bootOptimizer.getServerBurden();

            // Milliseconds are shown as seconds with three decimals, e.g. 12345 ms gives
            // "12.345s". Locale.ROOT keeps the dot that /sb history parses on any server locale.
            String historyLine = String.format(java.util.Locale.ROOT, "%s | %.3fs | %d plugins | %s | %s",
                    date, bootTime / 1000.0, pluginCount, bootMode, serverBurden);

            // Append mode, so each boot adds one line and earlier ones stay.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(historyFile, true))) {
                writer.write(historyLine);
                writer.newLine();
            } catch (IOException e) {
                getLogger().warning("Failed to save boot history: " + e.getMessage());
            }

        } catch (IOException e) {
            getLogger().warning("Failed to create boot-history.yml: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Null only if onLoad stopped before creating the pool.
        if (threadPoolManager != null) {
            threadPoolManager.shutdown();
        }
        getLogger().info("Disabled.");
    }

    public static SmoothBoot getInstance() {
        return instance;
    }

    public LiveMonitor getLiveMonitor() {
        return liveMonitor;
    }

    public java.io.File getBootHistoryFile() {
        return new File(getDataFolder(), "boot-history.yml");
    }
}
