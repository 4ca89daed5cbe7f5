// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about one block. */
public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(Block theBlock) { this.block = theBlock; }

    public final Block getBlock() { return block; }
}
