// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about a world. */
public abstract class WorldEvent extends Event {
    private final World world;

    public WorldEvent(World world) { this.world = world; }

    public World getWorld() { return world; }
}
