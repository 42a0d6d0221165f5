// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
