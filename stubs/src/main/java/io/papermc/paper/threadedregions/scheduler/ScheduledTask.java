// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
