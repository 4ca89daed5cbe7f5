// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Height map kinds. In the stand-in: MOTION_BLOCKING/MOTION_BLOCKING_NO_LEAVES/OCEAN_FLOOR count solid or liquid
 * blocks, WORLD_SURFACE counts every non-air block. */
public enum HeightMap { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE, WORLD_SURFACE_WG }
