// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; reads and writes go to the world's block map. */
public class Block {
    /** Materials whose blocks are tile entities (their states are TileStates). */
    private static final java.util.Set<Material> TILES = java.util.EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST,
            Material.BARREL, Material.FURNACE, Material.SMOKER, Material.BLAST_FURNACE, Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.WHITE_BANNER,
            Material.OAK_SIGN, Material.PLAYER_HEAD);

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    public Material getType() { return world.typeAt(x, y, z); }
    public BlockData getBlockData() { return world.dataAt(x, y, z); }
    /** Physics (neighbour updates) is not simulated by the stand-in; the flag is accepted and ignored. */
    public void setType(Material type) { setType(type, true); }
    public void setType(Material type, boolean applyPhysics) { world.setDataAt(x, y, z, type.createBlockData()); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setDataAt(x, y, z, data); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }
    public BlockFace getFace(Block other) {
        for (BlockFace f : BlockFace.values()) {
            if (x + f.getModX() == other.x && y + f.getModY() == other.y && z + f.getModZ() == other.z) return f;
        }
        return null;
    }

    /** A snapshot of this block; a TileState for container-like blocks. */
    public BlockState getState() {
        return TILES.contains(getType()) ? new TileState(this, getBlockData()) : new BlockState(this, getBlockData());
    }

    public Biome getBiome() { return world.getBiome(x, y, z); }
    public double getTemperature() { return world.getTemperature(x, y, z); }
    public double getHumidity() { return world.getHumidity(x, y, z); }

    /** Sky light: 15 above the column's motion-blocking height, else 0 (no light spreading). */
    public byte getLightFromSky() { return (byte) (y > world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING) ? 15 : 0); }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world.equals(world) && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }
    @Override public String toString() {
        return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + ",data=" + getBlockData().getAsString() + "}";
    }
}
