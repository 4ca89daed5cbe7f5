/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The space a region covers. Cylinder: a vertical cylinder around a block column of a world.
 */
package Brirotor.brirotor_core.region;

import java.util.UUID;

import org.bukkit.Location;

public interface RegionShape {
    boolean contains(Location location);

    /** The number of blocks covered, roughly; the smaller region decides a flag. */
    double volume();

    record Cylinder(UUID world, int x, int z, int radius, int minY, int maxY) implements RegionShape {
        @Override public boolean contains(Location l) {
            if (l.getWorld() == null || !l.getWorld().getUID().equals(world)) return false;
            long dx = l.getBlockX() - x;
            long dz = l.getBlockZ() - z;
            return dx * dx + dz * dz <= (long) radius * radius && l.getBlockY() >= minY && l.getBlockY() <= maxY;
        }

        @Override public double volume() {
            return Math.PI * radius * radius * (maxY - minY + 1);
        }
    }
}
