/*
 * Builds the build-mode permit from Core's edit check (the "edit-ask" capability): Core is asked,
 * once per block column of the circle, whether the player may change the block at that column's
 * centre at the starting height. The answers are kept as a bitmap, so the permit is a snapshot of
 * the moment build mode asked; columns outside the circle are asked when they come up. When every
 * column is allowed the shared BuildAreas.Permit.ALL comes back, which needs no bitmap at all.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;

import at.brirotor.winter.world.BuildAreas;

import java.util.BitSet;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class EditPermits {
    private EditPermits() {
    }

    static BuildAreas.Permit of(Plugin owner, API core, Player player, World world, int x, int y, int z, int radius) {
        int r = Math.max(0, radius);
        int side = 2 * r + 1;
        BitSet allowed = new BitSet(side * side);
        boolean all = true;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if ((long) dx * dx + (long) dz * dz > (long) r * r) continue;
                if (may(core, player, world, y, x + dx, z + dz)) allowed.set((dx + r) * side + dz + r);
                else all = false;
            }
        }
        if (all) return BuildAreas.Permit.ALL;
        return (px, pz) -> {
            long dx = px - x;
            long dz = pz - z;
            // Inside the circle the snapshot answers; outside it Core is asked now.
            if (dx * dx + dz * dz <= (long) r * r) return allowed.get((int) ((dx + r) * side + dz + r));
            return may(core, player, world, y, px, pz);
        };
    }

    private static boolean may(API core, Player player, World world, int y, int px, int pz) {
        return core.area().mayEdit(player, new Location(world, px + 0.5, y, pz + 0.5));
    }
}
