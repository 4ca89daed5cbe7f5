/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Where a hub tab draws: button(x, y) sits at chest row 1 + y, column x; onClick runs on the next tick.
 */
package Brirotor.brirotor_core.hub;

import net.kyori.adventure.text.Component;

public interface HubCanvas {
    void button(int x, int y, Component label, Runnable onClick);
}
