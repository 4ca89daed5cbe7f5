// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.generator;

import java.util.UUID;
import org.bukkit.World;

/** Basic facts of a world. */
public interface WorldInfo {
    String getName();
    UUID getUID();
    World.Environment getEnvironment();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
}
