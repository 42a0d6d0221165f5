package norbenex.smoothboot;

/**
 * Boot modes named by the config's boot-mode key, from gentlest to most eager.
 */
public enum BootMode {
    LOW,
    NORMAL,
    AGGRESSIVE
}
