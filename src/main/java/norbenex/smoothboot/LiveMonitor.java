/*
 * Holds the latest server TPS and process CPU load and turns them into a burden label. run samples
 * CPU and reads TPS from the server API, falling back to 20. tick and updateTpsManual compute TPS
 * from counted ticks instead, and whichever path ran last sets the value that getTps returns.
 */
package norbenex.smoothboot;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class LiveMonitor implements Runnable {

    private final SmoothBoot plugin;
    private final Logger log;
    private final OperatingSystemMXBean osBean;
    
    private double currentTps = 20.0;
    private double cpuUsage = 0.0;
    private long lastTickTime = System.currentTimeMillis();
    private int tickCount = 0;

    public LiveMonitor(SmoothBoot plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    @Override
    public void run() {
        // The bean reports a fraction from 0 to 1, which is scaled here to percent.
        cpuUsage = osBean.getProcessCpuLoad() * 100.0;
        
        // Try the Paper API for TPS
        try {
            // Catching Throwable also covers a server API that lacks this method.
            double[] tps = Bukkit.getTPS();
            currentTps = tps[0]; 
        } catch (Throwable t) {
            // Fallback: assume a full 20 TPS
            currentTps = 20.0; 
        }
    }

    public void tick() {
        // Counts ticks for the manual TPS calculation
        tickCount++;
    }

    public void updateTpsManual() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTickTime;
        if (elapsed >= 1000) {
            // Ticks per second over the elapsed window, e.g. 38 ticks in 2000 ms gives 19.0;
            // nothing changes until a full second has passed.
            currentTps = (tickCount * 1000.0) / elapsed;
            tickCount = 0;
            lastTickTime = now;
        }
    }

    public double getTps() {
        return currentTps;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public String getLiveBurden() {
        // Either metric alone can raise the level, e.g. TPS 19 with CPU at 75% gives MODERATE
        // STRESS.
        if (currentTps < 15.0 || cpuUsage > 90.0) return "EXTREME LAG (CRITICAL)";
        if (currentTps < 18.5 || cpuUsage > 70.0) return "MODERATE STRESS";
        return "HEALTHY";
    }
}
