// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;

/** A block with a level (water, lava: 0..15). */
public interface Levelled extends BlockData {
    int getLevel();
}
