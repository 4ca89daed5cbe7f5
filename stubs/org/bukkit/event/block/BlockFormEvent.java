// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block forms by world conditions (snow, ice). */
public class BlockFormEvent extends BlockGrowEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    public BlockFormEvent(Block block, BlockState newState) { super(block, newState); }
}
