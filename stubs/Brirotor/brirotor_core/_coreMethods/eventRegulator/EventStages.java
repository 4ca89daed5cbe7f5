/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Registers an owner's handler for an event class at a stage: a Bukkit registration at the
 * stage's priority that ignores cancelled events. The executor checks the event's class, since
 * some event classes share their parent's handler list.
 */
package Brirotor.brirotor_core._coreMethods.eventRegulator;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<E> handler) {
        Listener listener = new Listener() { };
        Bukkit.getPluginManager().registerEvent(type, listener, stage.priority, (l, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, owner, true);
    }
}
