// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public class WorldLoadEvent extends Event {
}
