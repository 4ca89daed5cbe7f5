/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A world event definition. A weight of 0 means it never starts at random (the stand-in starts
 * none at random anyway); maxDuration ends a started event; maxInstances caps running ones.
 */
package Brirotor.brirotor_core.worldevent.engine;

import java.time.Duration;
import java.util.Set;

public record EventDefinition(String id, Set<EventScope> scopes, EventType type, String category, double weight,
        Set<String> tags, Duration cooldown, Duration minDuration, Duration maxDuration, Set<String> requires,
        Set<String> excludes, Set<String> groups, double minIntensity, double maxIntensity, int maxInstances) {
}
