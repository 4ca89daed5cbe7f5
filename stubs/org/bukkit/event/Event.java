// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event;

/** Base of all events. Subclasses declare a static HandlerList and getHandlers() as in the game. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }

    /** Fires this event through the server's plugin manager; true unless it ended cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    /** Result of an event for allow/deny style events. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
