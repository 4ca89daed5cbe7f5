/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * An owner's report of its world events and its modifiers (1.0 is neutral), such as the spawn
 * weights spawn.<mob>.weight at a place.
 */
package Brirotor.brirotor_core.worldevent;

import java.util.List;
import java.util.UUID;

public interface WorldEventSource {
    List<WorldEventView> active();

    List<WorldEventView> activeAt(UUID world, int x, int y, int z);

    double modifier(String key, UUID world, int x, int y, int z);
}
