// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Runs one handler for an event. */
@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
