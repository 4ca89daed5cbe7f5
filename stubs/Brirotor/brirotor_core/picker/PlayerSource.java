/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Where picker candidates come from: NEARBY is the same world within 32 blocks, ONLINE everyone.
 */
package Brirotor.brirotor_core.picker;

public enum PlayerSource {
    NEARBY, ONLINE
}
