// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

/** A slab: bottom, top or double. */
public interface Slab extends Waterlogged {
    enum Type { TOP, BOTTOM, DOUBLE }

    Type getType();
}
