// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A world is about to unload. */
public class WorldUnloadEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public WorldUnloadEvent(World world) { super(world); }
}
