/*
 * Adapts a Source of material names into Shelter.World. Per-column heights and per-cell blocking
 * answers are memoized in plain hash maps until reset, and reads counts the Source calls behind
 * each answer. Our own snow is recognised by the name SNOW together with Source.own. Both blocks
 * and height look through that snow, while room and surface treat it by the stricter rules of
 * blocksRay with leaves blocking.
 */
package at.brirotor.winter.world;

import java.util.HashMap;
import java.util.Map;

/**
 * A material snapshot as a world for the shelter math, with caches for heights and blocking
 * cells and a count of the reads made.
 */
final class ShelterView implements Shelter.World {

    private final Source source;
    private final boolean leavesBlock;
    /**
     * When false, a cell holding a small plant does not count as a free surface.
     */
    private final boolean plants;
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Map<Long, Boolean> stops = new HashMap<>();
    /**
     * Counts Source calls made on cache fills and on every uncached method, not cache hits; own
     * and takesSnow calls are not counted.
     */
    private long reads;

    ShelterView(Source source, boolean leavesBlock, boolean plants) {
        this.source = source;
        this.leavesBlock = leavesBlock;
        this.plants = plants;
    }

    /**
     * Clears the caches but keeps the read count.
     */
    void reset() { heights.clear(); stops.clear(); }

    long reads() { return reads; }

    /**
     * x goes in the high 32 bits and z is masked into the low 32, so the xor acts like an or.
     */
    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    private static long cell(int x, int y, int z) {
        // Keys are distinct only while x and z fit in 26 bits and y in 12; y is masked, so y = -64
        // becomes 4032.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    @Override
    public boolean loaded(int x, int z) { return source.chunkLoaded(x >> 4, z >> 4); }

    @Override
    public boolean blocks(int x, int y, int z) {
        return stops.computeIfAbsent(cell(x, y, z), k -> {
            reads++;
            String m = source.material(x, y, z);
            // own is only asked when the material is SNOW.
            return Shelter.blocksRay(m, m.equals("SNOW") && source.own(x, y, z), leavesBlock);
        });
    }

    @Override
    public int height(int x, int z) {
        // The height sees through up to eight blocks of our own snow on top of the column.
        return heights.computeIfAbsent(column(x, z), k -> {
            reads++;
            // Starts at the heightmap value and steps down while the cell is our own snow, at most
            // eight times and never below minY. With our snow at 70 and 69 and stone at 68, it
            // returns 68.
            int wy = source.heightmap(x, z);
            int floor = source.minY();
            for (int i = 0; i < 8 && wy > floor; i++, wy--) {
                reads++;
                if (!source.material(x, wy, z).equals("SNOW") || !source.own(x, wy, z)) break;
            }
            return wy;
        });
    }

    /**
     * Uncached: the heightmap is read and counted on every call.
     */
    @Override
    public int rawHeight(int x, int z) { reads++; return source.heightmap(x, z); }

    @Override
    public boolean surface(int x, int y, int z) {
        reads++;
        String m = source.material(x, y, z);
        // The cell must be free: our own snow, or a non-blocking material (small plants only if plants are allowed).
        boolean free = Shelter.blocksRay(m, false, true) ? m.equals("SNOW") && source.own(x, y, z)
                : (!Shelter.SMALL_PLANTS.contains(m) || plants);
        if (!free) return false;
        reads++;
        // The block below must take snow and not be snow itself.
        return !source.material(x, y - 1, z).equals("SNOW") && source.takesSnow(x, y - 1, z);
    }

    @Override
    public boolean room(int x, int y, int z) {
        reads++;
        // Leaves and our own snow both count as occupied here, unlike in blocks.
        return !Shelter.blocksRay(source.material(x, y, z), false, true);
    }

    @Override
    public int minY() { return source.minY(); }

    @Override
    public int snowLayers(int x, int y, int z) {
        reads++;
        // Layers are only read from snow that we laid.
        return source.material(x, y, z).equals("SNOW") && source.own(x, y, z) ? source.layers(x, y, z) : 0;
    }

    /** Material snapshot access. */
    interface Source {

        /**
         * Takes chunk coordinates, not block coordinates.
         */
        boolean chunkLoaded(int cx, int cz);

        int heightmap(int x, int z);

        /** The material name at a position. */
        String material(int x, int y, int z);

        /** Whether the snow at this position was laid by us. */
        boolean own(int x, int y, int z);

        /** Whether snow can lie on this block. */
        boolean takesSnow(int x, int y, int z);

        int minY();

        int layers(int x, int y, int z);
    }
}
