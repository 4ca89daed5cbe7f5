// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** A 16x16 column of a world; its data container lives as long as the world. */
public class Chunk implements PersistentDataHolder {
    private final World world;
    private final int x, z;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }
    public boolean load() { return world.loadChunk(x, z); }
    public boolean unload() { return world.unloadChunk(x, z); }

    /** A block by its position within the chunk (x and z 0..15) and world height y. */
    public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + (bx & 15), y, (z << 4) + (bz & 15)); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public boolean equals(Object o) { return o instanceof Chunk c && c.world.equals(world) && c.x == x && c.z == z; }
    @Override public int hashCode() { return (world.hashCode() * 31 + x) * 31 + z; }
    @Override public String toString() { return "CraftChunk{x=" + x + ",z=" + z + "}"; }
}
