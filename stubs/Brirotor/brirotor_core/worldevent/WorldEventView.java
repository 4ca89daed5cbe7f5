/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What a source reports about a running world event.
 */
package Brirotor.brirotor_core.worldevent;

import java.util.UUID;

public record WorldEventView(String id, UUID instanceId, String scopeKey) {}
