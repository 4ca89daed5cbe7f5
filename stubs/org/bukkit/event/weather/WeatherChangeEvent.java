// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** The rain of a world is about to change. */
public class WeatherChangeEvent extends WeatherEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    /** Why the weather changes. */
    public enum Cause { NATURAL, PLUGIN }

    private final boolean to;
    private final Cause cause;

    public WeatherChangeEvent(World world, boolean to, Cause cause) {
        super(world);
        this.to = to;
        this.cause = cause;
    }
}
