/*
 * Builds the build-mode permit from Core's edit check (the "edit-ask" capability): the permit asks
 * Core whether the player may change the block at a column's centre at the starting height.
 * BuildAreas asks it once per column of the circle when the area or halo starts and keeps the
 * answers as its mask, so the area follows what Core allowed at that moment.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;

import at.brirotor.winter.world.BuildAreas;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class EditPermits {
    private EditPermits() {
    }

    static BuildAreas.Permit of(Plugin owner, API core, Player player, World world, int x, int y, int z, int radius) {
        // Only the world and the starting height place the question; BuildAreas already walks
        // the circle around x, z.
        return (px, pz) -> core.area().mayEdit(player, new Location(world, px + 0.5, y, pz + 0.5));
    }
}
