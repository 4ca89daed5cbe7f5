// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    /**
     * Only the player has a getter here; Bukkit also exposes these through getBlockReplacedState,
     * getBlockAgainst, getItemInHand, canBuild and setBuild.
     */
    protected final BlockState replacedBlockState;
    protected final Block placedAgainst;
    protected final ItemStack itemInHand;
    protected final Player player;
    protected boolean canBuild;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand,
            Player thePlayer, boolean canBuild) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.placedAgainst = placedAgainst;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
        this.canBuild = canBuild;
    }

    public Player getPlayer() { return player; }
}
