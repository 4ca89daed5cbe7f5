/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The kind of a world event.
 */
package Brirotor.brirotor_core.worldevent.engine;

public enum EventType { MIXED }
