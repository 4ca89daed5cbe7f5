/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The running events of one domain.
 */
package Brirotor.brirotor_core.worldevent.engine;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventRuntime {
    private final List<ActiveEvent> active = new CopyOnWriteArrayList<>();

    /** The running events (a read-only live view). */
    public List<ActiveEvent> activeEvents() {
        return Collections.unmodifiableList(active);
    }

    /** Stand-in member for Core's domain: the modifiable list. */
    public List<ActiveEvent> running() {
        return active;
    }
}
