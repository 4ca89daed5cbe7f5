// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

/** A chunk is about to unload (still loaded while handlers run). */
public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean save;

    public ChunkUnloadEvent(Chunk chunk, boolean save) {
        super(chunk);
        this.save = save;
    }
}
