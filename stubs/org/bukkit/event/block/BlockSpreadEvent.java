// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block spreads from a source block (grass, mycelium, fire). */
public class BlockSpreadEvent extends BlockFormEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Block source;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block, newState);
        this.source = source;
    }
}
