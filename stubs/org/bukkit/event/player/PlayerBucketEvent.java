// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player uses a bucket: {@link #getBlockClicked()} on {@link #getBlockFace()}; {@link #getBlock()}
 * is the block the fluid goes into or comes from.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    private final Block block;
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private ItemStack itemStack;
    private final EquipmentSlot hand;

    public PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace, Material bucket,
                             ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
        this.itemStack = itemInHand;
        this.hand = hand;
    }

    public Block getBlock() { return block; }

    public Block getBlockClicked() { return blockClicked; }

    public BlockFace getBlockFace() { return blockFace; }
}
