/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A running world event: its instance id, definition, scope, scope key and start time.
 */
package Brirotor.brirotor_core.worldevent.engine;

import java.time.Instant;
import java.util.UUID;

public record ActiveEvent(UUID instanceId, EventDefinition definition, EventScope scope, String scopeKey,
        Instant started) {
}
