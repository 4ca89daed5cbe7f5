/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A block position, used as a map key.
 */
package Brirotor.brirotor_core.visual;

public record BlockPosition(int x, int y, int z) {}
