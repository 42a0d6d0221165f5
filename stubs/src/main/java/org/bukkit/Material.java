// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit;

public enum Material {
    ANVIL, CHEST, CLOCK, COMPASS, PAPER, REDSTONE
}
