// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data;


/** A block facing one direction. */
public interface Directional extends BlockData {
}
