// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;

/** A block in two halves (tall plants, doors: lower/upper; stairs: bottom/top). */
public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();
}
