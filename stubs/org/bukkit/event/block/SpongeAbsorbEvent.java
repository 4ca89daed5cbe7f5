// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A sponge absorbs water; the listed states become air. */
public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final List<BlockState> blocks;

    public SpongeAbsorbEvent(Block block, List<BlockState> waterblocks) {
        super(block);
        this.blocks = new ArrayList<>(waterblocks);
    }

    public List<BlockState> getBlocks() { return blocks; }
}
