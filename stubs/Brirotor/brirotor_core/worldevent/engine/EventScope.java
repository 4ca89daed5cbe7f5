/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Where a world event applies.
 */
package Brirotor.brirotor_core.worldevent.engine;

public enum EventScope { WORLD }
