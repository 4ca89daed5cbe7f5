/*
 * Counts, by breadth-first search over a four-neighbour grid of surface columns, how many steps
 * through water separate a water column from the nearest shore, within a step limit and a cap on
 * queried cells. The caller's Surface supplies each cell: only WATER is expanded, SHORE ends the
 * search, and BLOCKED and UNKNOWN are dead ends. freezes and meltDistance wrap search with a
 * radius, and bound gives the most cells a search can query.
 */
package at.brirotor.winter.world;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Budgeted bounded queries around where frost/melt physically stops.
 */
public final class FrostBudget {

    private static final int MAX_ALLOWED_DISTANCE = 128;
    private static final int MAX_ALLOWED_VISITED = 65_536;

    private FrostBudget() {
    }

    public static int distance(int x, int z, int maxDistance, int maxVisited, Surface surface) {
        return search(x, z, maxDistance, maxVisited, surface).distance();
    }

    public enum Cell { WATER, SHORE, BLOCKED, UNKNOWN }

    /** What lies at a surface column. */
    public interface Surface {
        Cell at(int x, int z);
    }

    public record Found(int distance, int visited) {
    }

    /** Cells within {@code maxDistance} steps of a point, capped at {@code maxVisited}. */
    public static int bound(int maxDistance, int maxVisited) {
        long r = Math.max(0, maxDistance);
        // 2r(r+1)+1 counts the cells within r Manhattan steps, so r = 2 gives 13. Long arithmetic
        // keeps a large r from overflowing before the cap is applied.
        return (int) Math.min(maxVisited, 2 * r * (r + 1) + 1);
    }

    /** Distance to the nearest shore within {@code radius}, or a miss for a radius below 1. */
    public static Found freezes(int x, int z, int radius, int maxVisited, Surface surface) {
        return radius < 1 ? new Found(-1, 0) : search(x, z, radius, maxVisited, surface);
    }

    /**
     * Distance to the nearest shore: first searched within {@code radius}
     * (capped at {@code maxDistance}); only on a miss is the search repeated
     * out to {@code maxDistance}. The visited count covers both searches.
     */
    public static Found meltDistance(int x, int z, int radius, int maxDistance, int maxVisited, Surface surface) {
        // Example: radius 4 with maxDistance 16 searches to 4 first. On a miss it searches to 16
        // again from the origin, so the cells within 4 are queried twice.
        int base = Math.min(Math.max(radius, 0), maxDistance);
        Found near = search(x, z, base, maxVisited, surface);
        if (near.distance() != -1) {
            return near;
        }
        Found far = search(x, z, maxDistance, maxVisited, surface);
        // Each search has its own cap, so this sum can exceed maxVisited.
        return new Found(far.distance(), near.visited() + far.visited());
    }

    public static Found search(int x, int z, int maxDistance, int maxVisited, Surface surface) {
        if (maxDistance < 0 || maxDistance > MAX_ALLOWED_DISTANCE) {
            throw new IllegalArgumentException("maxDistance must be between 0 and " + MAX_ALLOWED_DISTANCE);
        }
        if (maxVisited < 1 || maxVisited > MAX_ALLOWED_VISITED) {
            throw new IllegalArgumentException("maxVisited must be between 1 and " + MAX_ALLOWED_VISITED);
        }
        Objects.requireNonNull(surface, "surface");
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        seen.add(key(x, z));
        // The origin counts as one visited cell even when it is not water.
        Cell origin = Objects.requireNonNull(surface.at(x, z), "surface cell");
        if (origin != Cell.WATER) {
            return new Found(-1, 1);
        }
        queue.addLast(new Node(x, z, 0));
        int visited = 1;
        while (!queue.isEmpty()) {
            Node current = queue.removeFirst();
            // Nodes at maxDistance are not expanded, so a shore is found only within maxDistance
            // steps; with maxDistance 0, only the origin is queried.
            if (current.distance() == maxDistance) {
                continue;
            }
            for (int[] d : DIRECTIONS) {
                int nx = current.x() + d[0];
                int nz = current.z() + d[1];
                long key = key(nx, nz);
                // A cell is marked seen before it is queried, so each cell is queried at most
                // once.
                if (!seen.add(key)) {
                    continue;
                }
                // The cap is checked before a new cell is queried, so visited never exceeds
                // maxVisited, and hitting the cap reports a miss.
                if (visited >= maxVisited) {
                    return new Found(-1, visited);
                }
                visited++;
                Cell cell = Objects.requireNonNull(surface.at(nx, nz), "surface cell");
                if (cell == Cell.SHORE) {
                    // In breadth-first order, the first shore met is at the smallest step count.
                    return new Found(current.distance() + 1, visited);
                }
                if (cell == Cell.WATER) {
                    queue.addLast(new Node(nx, nz, current.distance() + 1));
                }
            }
        }
        return new Found(-1, visited);
    }

    /**
     * Without the mask, z = -1 would sign-extend and flip every bit of x.
     */
    private static long key(int x, int z) {
        // Mask z so its sign bits do not overwrite x.
        return (((long) x) << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private record Node(int x, int z, int distance) {
    }
}
