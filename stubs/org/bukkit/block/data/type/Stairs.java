// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

/** Stairs: half, facing and shape. */
public interface Stairs extends Bisected, Directional, Waterlogged {
}
