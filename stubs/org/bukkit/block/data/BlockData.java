// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/** A block's material with its state properties, written "minecraft:snow[layers=3]". */
public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The full state string with every property. */
    String getAsString();
    /** With hideUnspecified, only the properties that were explicitly given when parsing. */
    String getAsString(boolean hideUnspecified);
    /** Same material, and the same value for every property explicitly given in {@code data}. */
    boolean matches(BlockData data);
    /** This data with the explicitly given properties of {@code data} (same material) applied. */
    BlockData merge(BlockData data);
    /** Whether this block could stay at that position (what lies below supports it). */
    boolean isSupported(Block block);
    default boolean isSupported(Location location) { return isSupported(location.getBlock()); }
    BlockData clone();
}
