package norbenex.smoothboot;

/**
 * How heavily the machine is loaded at boot, as judged by BurdenDetector.
 */
public enum BurdenLevel {
    LOW,
    HEAVY_LOAD
}
