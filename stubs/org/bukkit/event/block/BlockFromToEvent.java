// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A liquid flows (or a dragon egg teleports) from a block to another. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Block to;
    private final BlockFace face;

    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.to = toBlock;
        BlockFace f = block.getFace(toBlock);
        this.face = f == null ? BlockFace.SELF : f;
    }

    public Block getToBlock() { return to; }
}
