// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;

/** A block's material with its state properties, written "minecraft:snow[layers=3]". */
public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The full state string with every property. */
    String getAsString();
    /** Whether this block could stay at that position (what lies below supports it). */
    boolean isSupported(Block block);
    BlockData clone();
}
