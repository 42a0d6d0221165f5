/*
 * Sets two Netty system properties: a pooled allocator, and noPreferDirect false so direct buffers
 * stay preferred. Each is set in its own try, so a SecurityException on the first only logs a
 * warning and the second is still tried.
 */
package norbenex.smoothboot;

import java.util.logging.Logger;

/**
 * Sets the Netty allocator properties that BootOptimizer reports but does not set.
 */
public class NetworkOptimizer {

    private final Logger log;

    public NetworkOptimizer(SmoothBoot plugin) {
        this.log = plugin.getLogger();
    }

    public void applyPacketOptimizations() {
        try {
            System.setProperty("io.netty.allocator.type", "pooled");
            log.info("Netty allocator.type set to pooled.");
        } catch (SecurityException e) { log.warning("Could not set Netty allocator.type (SecurityManager restriction)."); }

        try {
            System.setProperty("io.netty.noPreferDirect", "false");
            log.info("Netty noPreferDirect set to false.");
        } catch (SecurityException e) { log.warning("Could not set Netty noPreferDirect (SecurityManager restriction)."); }
    }
}
