// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;

/** A block that can be lit (campfires, furnaces, redstone lamps). */
public interface Lightable extends BlockData {
    boolean isLit();
}
