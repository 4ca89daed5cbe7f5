// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** The state of a block with a tile entity (chests, barrels, furnaces, campfires, banners, signs). */
public class TileState extends BlockState implements PersistentDataHolder {
    private final PersistentDataContainer data = new PersistentDataContainer();

    public TileState(Block block, BlockData blockData) { super(block, blockData); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
}
