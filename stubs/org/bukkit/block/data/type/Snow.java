// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/** A snow layer block of 1..8 layers. */
public interface Snow extends BlockData {
    int getLayers();
    void setLayers(int layers);
}
