/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's task hub: a new TaskGroup for an owner and name.
 */
package Brirotor.brirotor_core.schedule;

import org.bukkit.plugin.Plugin;

public final class TaskService {
    public TaskGroup of(Plugin owner, String name) {
        return new TaskGroup(owner, name);
    }
}
