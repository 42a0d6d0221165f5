package norbenex.smoothboot;

import java.util.logging.Logger;

/**
 * Picks and applies the boot thread's priority from mode, burden and core count.
 */
public class ThreadTweak {

    private final Logger log;

    public ThreadTweak(Logger log) {
        this.log = log;
    }

    /**
     * LOW gives 5, NORMAL 7, AGGRESSIVE 10; heavy load adds 1. On 2 cores or fewer the result is
     * capped at 6, the same safe cap ThreadPoolManager uses.
     */
    public int calculatePriority(BootMode mode, BurdenLevel burden, int cores) {
        int priority = switch (mode) {
            case LOW -> Thread.NORM_PRIORITY;
            case NORMAL -> 7;
            case AGGRESSIVE -> Thread.MAX_PRIORITY;
        };
        if (burden == BurdenLevel.HEAVY_LOAD) priority++;
        if (cores <= 2) priority = Math.min(priority, 6);
        return Math.min(priority, Thread.MAX_PRIORITY);
    }

    public void apply(Thread thread, int priority) {
        try {
            thread.setPriority(priority);
            log.info("Thread '" + thread.getName() + "' priority set to " + priority + ".");
        } catch (SecurityException e) { log.warning("Could not set thread priority (SecurityManager restriction)."); }
    }
}
