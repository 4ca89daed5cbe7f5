// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** An event about a chunk. */
public abstract class ChunkEvent extends WorldEvent {
    protected Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        super(chunk.getWorld());
        this.chunk = chunk;
    }

    public Chunk getChunk() { return chunk; }
}
