// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

/** A block facing one direction. */
public interface Directional extends BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace facing);
    Set<BlockFace> getFaces();
}
