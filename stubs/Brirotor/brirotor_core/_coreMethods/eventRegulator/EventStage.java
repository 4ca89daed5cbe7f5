/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The stages an event handler can run in, in order, each on a Bukkit priority: ADJUST (early
 * change or cancel), PROTECT (cancel or trim to protect), FINISH (last point to cancel), OBSERVE
 * (read only; sees only events that went through). Every stage skips events already cancelled.
 */
package Brirotor.brirotor_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

public enum EventStage {
    ADJUST(EventPriority.LOW),
    PROTECT(EventPriority.HIGH),
    FINISH(EventPriority.HIGHEST),
    OBSERVE(EventPriority.MONITOR);

    final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }
}
