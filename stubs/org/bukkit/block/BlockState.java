// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A detached copy of a block's data at a position; update() writes it back. */
public class BlockState {
    private final Block block;
    private BlockData data;

    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    public Block getBlock() { return block; }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setType(Material type) { data = type.createBlockData(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    /** Writes the state back; without force only when the block still has the same material. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }

    @Override public String toString() { return "BlockState{" + getLocation() + "," + data.getAsString() + "}"; }
}
