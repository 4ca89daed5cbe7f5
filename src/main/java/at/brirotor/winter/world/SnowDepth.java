/*
 * Turns an intensity into powder layer counts for a column using coordinate hashes and value
 * noise. The two target() overloads are alternatives: one subtracts a per-column hash offset, the
 * other adds drift, edge and partial-coverage scatter. coverage, layersFor and scatter are shared
 * with SnowCover. atHeight splits a total across blocks, withRamp thickens near higher ground, and
 * column walks a chunk's 256 columns in a fixed shuffled order.
 */
package at.brirotor.winter.world;

import java.util.Objects;
import java.util.SplittableRandom;

/**
 * Maps snow intensity to powder layer counts per column.
 * <p>
 * The scatter is a pure coordinate hash, so every caller gets the same decision for the same column.
 */
public final class SnowDepth {
    public static final int MAX_LAYERS = 64;
    public static final int MAX_BLOCKS = 8;
    public static final double FULL_COVER = 0.35;
    public static final int RAMP_DISTANCE = 3;
    public static final int FIRST_LAYERS = 1;
    private SnowDepth() {
    }

    public static int target(int maximum, double intensity, int x, int z) {
        // A per-column offset in [0, 0.3); floorMod keeps it non-negative. Example: maximum 8,
        // intensity 0.5, offset 0.1 give ceil(3.2) = 4.
        double noise = Math.floorMod(Objects.hash(x, z), 1000) / 1000.0 * 0.3;
        return Math.max(0, Math.min(maximum, (int) Math.ceil((intensity - noise) * maximum)));
    }

    /**
     * Depth with drift and edge attenuation; at partial coverage only scattered columns keep snow.
     */
    public static int target(int maximum, double intensity, int x, int z, double driftStrength, double edge) {
        if (intensity <= 0.0 || edge <= 0.0) return 0;
        double field = 0.75 * noise(x, z, 12) + 0.25 * noise(x, z, 5);
        double depth = 1.0 - driftStrength * (1.0 - field);
        double c = coverage(intensity);
        if (c < 1) {
            double s = scatter(x, z);
            // Example: c = 0.5 and depth * edge = 0.6 give threshold 0.5 * 0.8 = 0.4.
            if (s >= c * mix(depth * edge, 1.0, c)) return 0;
        }
        return Math.max(0, Math.min(maximum, layersFor(maximum * Math.min(1.0, intensity) * depth * edge, x, z)));
    }

    /** Fraction of covered ground, reaching full cover at {@link #FULL_COVER} intensity. */
    public static double coverage(double intensity) {
        if (!(intensity > 0.0)) return 0;
        // Intensity 0.175 gives smoothstep(0.5) = 0.5; 0.35 and above give 1.
        return smooth(Math.min(1.0, intensity / FULL_COVER));
    }

    static int layersFor(double exact, int x, int z) {
        if (!(exact > 0.0)) return 0;
        // Below one layer, scatter keeps a single layer in about that fraction of columns; 1.2
        // already rounds up to 2.
        if (exact < 1.0) return scatter(x, z) < exact ? 1 : 0;
        return (int) Math.ceil(exact);
    }

    /// Coordinate-only score in [0, 1) for the scatter decisions.
    static double scatter(int x, int z) {
        return hash(x + 1013904242, z - 0x1B873593);
    }

    /// Bilinear value noise on a lattice of the given size.
    static double noise(int x, int z, int size) {
        int gx = Math.floorDiv(x, size);
        int gz = Math.floorDiv(z, size);
        double tx = smooth((double) Math.floorMod(x, size) / size);
        double tz = smooth((double) Math.floorMod(z, size) / size);
        return mix(mix(hash(gx, gz), hash(gx + 1, gz), tx), mix(hash(gx, gz + 1),
                hash(gx + 1, gz + 1), tx), tz);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    static double hash(int x, int z) {
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ h >>> 30) * -4658895280553007687L;
        h = (h ^ h >>> 27) * -7723592293110705685L;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return ((h ^ h >>> 31) >>> 11) * 0x1.0p-53;
    }

    /// The powder layers at a given block offset above the column.
    public static int atHeight(int total, int blockOffset) {
        if (blockOffset < 0 || blockOffset >= MAX_BLOCKS) return 0;
        // Each block holds MAX_BLOCKS layers: total 20 gives 8, 8 and 4 at offsets 0, 1 and 2, and
        // 0 above.
        return Math.max(0, Math.min(MAX_BLOCKS, total - blockOffset * MAX_BLOCKS));
    }

    /**
     * Thickens a base depth near higher ground: the extra layers shrink with distance, scale with
     * intensity and never exceed the base itself.
     */
    public static int withRamp(int base, int distance, double intensity) {
        if (base <= 0 || distance < 1 || distance > RAMP_DISTANCE) return base;
        // Extra is 6 at distance 1 and 2 at distance 3 at full intensity, capped by base: base 4
        // at distance 1 gives 8.
        int extra = Math.min((int) Math.round(
                (MAX_BLOCKS - distance * 2) * Math.max(0, Math.min(1, intensity))), base);
        return Math.min(MAX_LAYERS, base + extra);
    }

    /// Whether a depth covers a plant.
    public static boolean coversPlant(int total) {
        return total >= FIRST_LAYERS;
    }

    private static final int[] ORDER = order();

    /**
     * Fisher-Yates shuffle with a fixed seed, so the permutation is identical on every start.
     */
    private static int[] order() {
        int[] order = new int[256];
        for (int i = 0; i < 256; i++) order[i] = i;
        SplittableRandom random = new SplittableRandom(1464421972L);
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1), t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        return order;
    }

    /// The column for a step, taken from a fixed permutation at a per-chunk start offset.
    public static int column(int chunkX, int chunkZ, int step) {
        int start = (int) (hash(chunkX, chunkZ) * 256);
        // start is 0..255 per chunk; floorMod wraps any step, so 256 consecutive steps visit every
        // column once.
        return ORDER[Math.floorMod(step + start, 256)];
    }
}
