// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event;

/** Base of all events. Subclasses declare a static HandlerList as in the game. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }
}
