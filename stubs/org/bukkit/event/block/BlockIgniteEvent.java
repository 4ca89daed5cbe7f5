// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block catches fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    /** How the fire started. */
    public enum IgniteCause { }

    /**
     * Stored without getters, unlike Bukkit's getCause, getIgnitingEntity and getIgnitingBlock;
     * IgniteCause has no constants here, so cause can only be null.
     */
    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private final Block ignitingBlock;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) { this(theBlock, cause, ignitingEntity, null); }
    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity, Block ignitingBlock) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }
}
