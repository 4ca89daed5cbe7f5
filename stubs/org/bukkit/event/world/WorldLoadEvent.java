// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

/** A world was loaded. */
public class WorldLoadEvent extends WorldEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    public WorldLoadEvent(World world) { super(world); }
}
