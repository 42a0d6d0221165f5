package norbenex.smoothboot;

import java.util.logging.Logger;

/**
 * Judges the boot burden from cores, heap and plugin count, and lowers modes the machine can't
 * carry.
 */
public class BurdenDetector {

    private final Logger log;

    public BurdenDetector(Logger log) {
        this.log = log;
    }

    /**
     * More than 10 plugins per core, or a heap ceiling under 2048 MB, counts as heavy load.
     */
    public BurdenLevel detectLevel(int cores, long maxMemMb, int pluginCount) {
        BurdenLevel level = (pluginCount > cores * 10 || maxMemMb < 2048) ? BurdenLevel.HEAVY_LOAD : BurdenLevel.LOW;
        log.info("Burden check: " + cores + " cores, " + maxMemMb + "MB heap, " + pluginCount + " plugins -> " + level);
        return level;
    }

    /**
     * AGGRESSIVE is lowered to NORMAL on 2 cores or fewer, or under heavy load. Other modes are
     * kept as requested.
     */
    public BootMode resolveSafeMode(BootMode requested, int cores, BurdenLevel burden) {
        if (requested != BootMode.AGGRESSIVE) return requested;
        if (cores <= 2) {
            log.warning("AGGRESSIVE mode lowered to NORMAL: only " + cores + " cores available.");
            return BootMode.NORMAL;
        }
        if (burden == BurdenLevel.HEAVY_LOAD) {
            log.warning("AGGRESSIVE mode lowered to NORMAL: server is under heavy load.");
            return BootMode.NORMAL;
        }
        return requested;
    }
}
