/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's event priority hub.
 */
package Brirotor.brirotor_core._coreMethods.eventRegulator;

public final class PriorityService {
    private final EventStages stages = new EventStages();

    public EventStages stages() { return stages; }
}
