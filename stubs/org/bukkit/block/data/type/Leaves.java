// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

/** Leaves: distance 1..7 to a log and whether they were placed by a player. */
public interface Leaves extends Waterlogged {
}
