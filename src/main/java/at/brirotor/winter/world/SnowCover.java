/*
 * Computes a column's target snow depth in layers from a Ground view, an Input of settings and the
 * salt that salt() derives from a seed. target() bilinearly blends 5x5 biome-share means and
 * scales them by a two-octave drift field. It then decides coverage by comparing SnowDepth's
 * scatter score with a patch-noised threshold. Finally it can reshape the depth by the slope and
 * overhang data that terrain() gathers over OFFSETS. BiomeTable resolves shares from overrides,
 * patterns, built-ins and a climate fallback.
 */
package at.brirotor.winter.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Evaluates snow placement and depth per column from the surrounding ground and a seed-derived salt.
 * <p>
 * The randomness depends only on the column coordinates and the salt, so every caller computes the same result
 * for the same column.
 */
public final class SnowCover {
    static final int BLEND = 2;
    static final double DRIFT_AMPLITUDE = 0.25;
    /**
     * Lift lost per block of distance in terrain(): a higher neighbour 2 blocks away contributes 8
     * - 3 = 5.
     */
    static final double SLOPE = 1.5;
    static final double UP = 1.0;
    static final double DOWN = 0.6;
    /**
     * Overhang cap: floor(4 + 2.5 * d) layers at distance d to the nearest roof, so 6 at distance
     * 1 and 9 at distance 2.
     */
    static final double TAPER_BASE = 4.0;
    static final double TAPER_STEP = 2.5;
    /**
     * The coverage threshold is scaled by share / 0.35, so a share of 0.175 halves it and 0.35 or
     * more leaves it whole.
     */
    static final double SPARSE = 0.35;
    /**
     * Patch noise moves a partial threshold by up to 70 percent either way, grouping bare and
     * covered columns.
     */
    static final double CLUMP = 0.7;
    static final int DRIFT_SALT = 0x5eed5a17;
    static final int PATCH_SALT = 0x2545f491;
    /**
     * Parallel arrays: DISTANCE[i] is the length of OFFSETS[i]; both are filled once in the static
     * block, z outer and x inner.
     */
    static final int[][] OFFSETS;
    static final double[] DISTANCE;

    // Neighbour offsets within the scan radius, excluding the centre, with their distances.
    static {
        double r = 5.333333332333333;
        // n bounds the square scan and q <= r * r keeps the circle: n is 6, (5, 1) is kept, (5, 3)
        // and (6, 0) are not.
        int n = (int) Math.ceil(r);
        List<int[]> list = new ArrayList<>();
        for (int dz = -n; dz <= n; dz++) {
            for (int dx = -n; dx <= n; dx++) {
                int q = dx * dx + dz * dz;
                if (q > 0 && q <= r * r) {
                    list.add(new int[]{dx, dz});
                }
            }
        }
        OFFSETS = list.toArray(new int[0][]);
        DISTANCE = new double[OFFSETS.length];
        for (int i = 0; i < OFFSETS.length; i++) {
            DISTANCE[i] = Math.sqrt(OFFSETS[i][0] * OFFSETS[i][0] + OFFSETS[i][1] * OFFSETS[i][1]);
        }
    }

    private SnowCover() {
    }

    public enum Mode {
        CLASSIC,
        SMOOTH;

        /// Parses the selector token, trimmed and case-folded. A missing token means smooth.
        public static Mode parse(String value) {
            return switch (value == null ? "smooth" : value.trim().toLowerCase(Locale.ROOT)) {
                case "smooth" -> SMOOTH;
                case "classic" -> CLASSIC;
                default -> throw new IllegalArgumentException("snow.cover must be smooth or classic");
            };
        }
    }

    /// Read access to the world around a column.
    public interface Ground {
        /**
         * terrain() treats Integer.MIN_VALUE as no data and skips that neighbour.
         */
        int height(int x, int z);

        /**
         * terrain() calls this at floor + 1 on neighbours at least two higher; true there counts
         * the neighbour as a roof.
         */
        boolean room(int x, int y, int z);

        /// The configured depth share of the column's biome; NaN marks a column without data.
        double biomeShare(int x, int z);
    }

    /// @param driftStrength strength of the drift field.
    /// @param edge attenuation of the edge fade (1 = open ground).
    /// @param ramps add the thickening towards neighbouring higher ground and the roof-distance taper to `target`.
    /// @param localWinter the cold of the column's own biome, multiplied with `frost`.
    /// @param zone multiplier applied to the target depth.
    public record Input(
            int maxLayers,
            double frost,
            double driftStrength,
            double edge,
            boolean ramps,
            int salt,
            double localWinter,
            double zone) {
        /** Defaults `localWinter` and `zone` to 1. */
        public Input(int maxLayers, double frost, double driftStrength, double edge, boolean ramps, int salt) {
            this(maxLayers, frost, driftStrength, edge, ramps, salt, 1.0, 1.0);
        }
    }

    /**
     * The target snow of a cell.
     *
     * @param layers the target depth (0 = bare ground)
     * @param base the depth before the slope/roof adjustments, or 0 when clear
     */
    public record Result(int layers, int base) {
        static final Result NONE = new Result(0, 0);
    }

    /**
     * The coverage decision returns early before any terrain scan, so bare columns never pay for
     * terrain().
     */
    public static Result target(Ground g, int x, int z, int rootY, Input in) {
        if (!(in.frost() > 0.0) || !(in.edge() > 0.0)) return Result.NONE;
        double b = biomeBlend(g, x, z);
        // Cold is capped at 1: frost 1.2 with localWinter 0.5 gives 0.6, with localWinter 1 gives
        // 1.
        double f = Math.min(1.0, in.frost() * in.localWinter());
        // Drift multiplier centred on 1, moving by at most DRIFT_AMPLITUDE at full strength.
        double d = 1.0 + DRIFT_AMPLITUDE * in.driftStrength() * (2.0 * driftField(x, z, in.salt()) - 1.0);
        double share = Math.min(1.0, b * d * in.zone() * in.edge());
        double c = SnowDepth.coverage(f);
        // The scatter score decides which columns stay covered at partial coverage.
        double s = SnowDepth.scatter(x, z);
        // Example at full coverage c = 1: share 0.7 gives thr = 1 * 1 * min(1, 2) = 1, share 0.2
        // about 0.571.
        double thr = c * mix(share, 1.0, c) * Math.min(1.0, share / SPARSE);
        // Only partial thresholds get patch noise, and the result is clamped to [0, 1], so a
        // threshold of 1 stays 1.
        if (thr < 1.0) thr = Math.max(0.0, Math.min(1.0, thr * (1.0 + CLUMP * (2.0
                * noise32(x, z, 5, in.salt() ^ PATCH_SALT) - 1.0))));
        // Covered only when the scatter score is below thr; with c = 1 and thr = 1 the scatter
        // test is skipped.
        if (c < 1.0 || thr < 1.0) {
            if (s >= thr) return Result.NONE;
        }
        // Example: maxLayers 16, cold 1, b 0.8 and every other factor 1 give e = 12.8, which
        // layersFor rounds up to 13.
        double e = Math.min(in.maxLayers(), in.maxLayers() * f * b * d * in.zone() * in.edge());
        if (!(e > 0.0)) return Result.NONE;
        // The column passed the coverage test, so base is at least one layer even when e is a
        // small fraction.
        int base = Math.max(1, SnowDepth.layersFor(e, x, z));
        double t = e;
        double roof = Double.POSITIVE_INFINITY;
        if (in.ramps()) {
            Terrain tr = terrain(g, x, z, rootY - 1);
            double lift = (UP * tr.up - DOWN * tr.down) * f;
            // Lift is clamped between half and double e. Example: e = 10, cold 1, up 5, down 2
            // give t = 13.8.
            t = Math.max(e / 2.0, Math.min(2.0 * e, e + lift));
            roof = tr.roof;
        }
        int layers = Math.max(1, SnowDepth.layersFor(t, x, z));
        if (roof < Double.POSITIVE_INFINITY) {
            // Snow thins towards an overhang, depending on the distance to the nearest roofed neighbour.
            layers = Math.min(layers, Math.max(1, (int) Math.floor(TAPER_BASE + TAPER_STEP * roof)));
        }
        return new Result(Math.min(SnowDepth.MAX_LAYERS, layers), base);
    }

    /** Uphill lift, downhill loss and distance to the nearest roofed neighbour of a cell. */
    record Terrain(double up, double down, double roof) {
    }

    /**
     * Skips neighbours without data or exactly at floor. A neighbour at least two higher with room
     * at floor + 1 is a roof and only sets the nearest roof distance. Other higher neighbours
     * offer lift 8 - SLOPE * dist, and the largest wins. Lower neighbours count toward the loss.
     */
    static Terrain terrain(Ground g, int x, int z, int floor) {
        double up = 0.0;
        double roof = Double.POSITIVE_INFINITY;
        int low = 0;
        int roofs = 0;
        for (int i = 0; i < OFFSETS.length; i++) {
            int nx = x + OFFSETS[i][0];
            int nz = z + OFFSETS[i][1];
            int hn = g.height(nx, nz);
            if (hn == Integer.MIN_VALUE || hn == floor) continue;
            double dist = DISTANCE[i];
            if (hn >= floor + 2 && g.room(nx, floor + 1, nz)) {
                roofs++;
                if (dist < roof) roof = dist;
                continue;
            }
            double e = 8.0 - SLOPE * dist;
            if (hn > floor) {
                if (e > up) up = e;
            } else {
                low++;
            }
        }
        // Roofs leave the denominator but skipped neighbours do not, so missing data and level
        // ground dilute frac.
        int all = OFFSETS.length - roofs;
        double frac = all > 0 ? (double) low / all : 0.0;
        // Full weight up to half lower neighbours, then falling linearly to zero when all are lower.
        double w = frac <= 0.5 ? 1.0 : Math.max(0.0, (1.0 - frac) / 0.5);
        // Loss peaks at 4 when half are lower; frac 0.75 gives w = 0.5 and down = 8 * 0.75 * 0.5 =
        // 3.
        return new Terrain(up, 8.0 * frac * w, roof);
    }

    /**
     * Bilinear blend of the cell means at the four surrounding anchors, so the depth changes smoothly
     * across biome borders.
     */
    static double biomeBlend(Ground g, int x, int z) {
        // The integer part of u picks the lower anchor and the fraction the weight: x = 7 gives u
        // = 1.375, so anchors 1 and 2 weigh 0.625 and 0.375.
        double u = (x - 1.5) / 4.0;
        double v = (z - 1.5) / 4.0;
        int qx = (int) Math.floor(u);
        int qz = (int) Math.floor(v);
        double tx = u - qx;
        double tz = v - qz;
        return mix(
                mix(cellMean(g, qx, qz), cellMean(g, qx + 1, qz), tx),
                mix(cellMean(g, qx, qz + 1), cellMean(g, qx + 1, qz + 1), tx),
                tz);
    }

    /** The 5x5 mean around an anchor; NaN samples are ignored, all-NaN reads 0. */
    static double cellMean(Ground g, int qx, int qz) {
        double s = 0.0;
        int n = 0;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                double v = g.biomeShare(qx + dx, qz + dz);
                if (!Double.isNaN(v)) {
                    s += v;
                    n++;
                }
            }
        }
        // Example: 20 samples of 0.8 and 5 NaN give 0.8, not 0.64.
        return n == 0 ? 0.0 : s / n;
    }

    static double driftField(int x, int z, int salt) {
        // Octaves of 32 and 11 blocks under different salts, each in [0, 1), so the weighted sum
        // is too.
        return 0.7 * noise32(x, z, 32, salt ^ DRIFT_SALT) + 0.3 * noise32(x, z, 11, salt ^ 0x5eedf84e);
    }

    /**
     * A murmur3-style finaliser on a 32-bit combination of both coordinates and the salt,
     * normalised to [0, 1).
     */
    static double hash32(int x, int z, int salt) {
        // Int products wrap around, so any coordinates and salt are valid inputs.
        int h = x * 0x27d4eb2d ^ z * 0x165667b1 ^ salt;
        h = (h ^ (h >>> 15)) * 0x85ebca6b;
        h = (h ^ (h >>> 13)) * 0xc2b2ae35;
        h ^= h >>> 16;
        // The mask reads h as unsigned before dividing by 2^32, keeping negative h inside [0, 1).
        return (h & 0xFFFF_FFFFL) / 4294967296.0;
    }

    /**
     * Bilinear value noise on a lattice of the given {@code size}, eased with smoothstep.
     */
    static double noise32(int x, int z, int size, int salt) {
        // floorDiv and floorMod keep negative coordinates in the right cell: x = -1 with size 32
        // lands in cell -1 at fraction 31/32.
        int gx = Math.floorDiv(x, size);
        int gz = Math.floorDiv(z, size);
        double tx = smooth((double) Math.floorMod(x, size) / size);
        double tz = smooth((double) Math.floorMod(z, size) / size);
        return mix(
                mix(hash32(gx, gz, salt), hash32(gx + 1, gz, salt), tx),
                mix(hash32(gx, gz + 1, salt), hash32(gx + 1, gz + 1, salt), tx),
                tz);
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public static int salt(long seed) {
        return (int) (seed ^ (seed >>> 32));
    }

    /**
     * Lookup order: exact override, first matching pattern, built-in default, then climate
     * fallback; keys are compared in lower case.
     */
    public static final class BiomeTable {
        public static final Map<String, Double> DEFAULTS = defaults();
        private final Map<String, Double> exact = new HashMap<>();
        private final List<Map.Entry<String, Double>> patterns = new ArrayList<>();
        private final Map<String, Double> builtIn;

        public BiomeTable(Map<String, Double> overrides) {
            this(overrides, DEFAULTS);
        }

        BiomeTable(Map<String, Double> overrides, Map<String, Double> builtIn) {
            this.builtIn = builtIn;
            // Keys are trimmed and lower-cased; a NaN, infinite or out-of-range value rejects the
            // whole table, and a later duplicate key replaces the earlier one.
            for (Map.Entry<String, Double> e : overrides.entrySet()) {
                String key = e.getKey().trim().toLowerCase(Locale.ROOT);
                double v = e.getValue();
                if (!Double.isFinite(v) || v < 0.0 || v > 1.0)
                    throw new IllegalArgumentException("snow.biome-depth." + e.getKey() + " must be 0..1");
                if (key.contains("*")) patterns.add(Map.entry(key, v));
                else exact.put(key, v);
            }
            /* Most specific pattern first (longest literal part); ties keep the overrides' order. */
            patterns.sort((a, b) -> Integer.compare(b.getKey().replace("*", "").length(),
                    a.getKey().replace("*", "").length()));
        }

        /**
         * Declared after DEFAULTS, since static fields initialise in order and this table needs
         * the built-ins.
         */
        public static final BiomeTable DEFAULT = new BiomeTable(Map.of());

        /// A biome's share of full snow depth (climate fallback only for unknown biomes).
        public double share(String biome, double temperature, double humidity) {
            String key = biome.toLowerCase(Locale.ROOT);
            Double v = exact.get(key);
            if (v != null) return v;
            for (var p : patterns) if (matches(p.getKey(), key)) return p.getValue();
            v = builtIn.get(key);
            if (v != null) return v;
            return fallback(temperature, humidity);
        }

        public boolean known(String biome) {
            String key = biome.toLowerCase(Locale.ROOT);
            if (exact.containsKey(key) || builtIn.containsKey(key)) return true;
            for (var p : patterns) if (matches(p.getKey(), key)) return true;
            return false;
        }

        /**
         * Glob match where * spans any run, including none: "*cold*" matches any key containing
         * cold; a key without * must match exactly.
         */
        static boolean matches(String pattern, String key) {
            String[] parts = pattern.split("\\*", -1);
            int pos = 0;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (i == 0) {
                    if (!key.startsWith(part)) return false;
                    pos = part.length();
                } else if (i == parts.length - 1) {
                    // The last part must fit after pos so it cannot reuse matched text: "ab*b"
                    // does not match "ab".
                    return key.length() - part.length() >= pos && key.endsWith(part);
                } else {
                    int found = key.indexOf(part, pos);
                    if (found < 0) return false;
                    pos = found + part.length();
                }
            }
            return pos == key.length();
        }

        /**
         * Colder means more: temperature 0 gives 1.0 after the cap, 1 gives 0.6, 2 falls to the
         * 0.2 floor; humidity at or below 0 caps it at 0.2.
         */
        static double fallback(double temperature, double humidity) {
            double v = Math.max(0.2, Math.min(1.0, 1.05 - 0.45 * temperature));
            return humidity <= 0.0 ? Math.min(v, 0.2) : v;
        }

        private static Map<String, Double> defaults() {
            Map<String, Double> m = new LinkedHashMap<>();
            for (String b : new String[]{"frozen_peaks", "jagged_peaks", "snowy_slopes", "grove", "ice_spikes"}) m.put(b, 1.0);
            m.put("snowy_taiga", 0.95);
            m.put("snowy_plains", 0.9);
            m.put("snowy_beach", 0.7);
            m.put("frozen_river", 0.8);
            m.put("frozen_ocean", 0.8);
            m.put("deep_frozen_ocean", 0.8);
            for (String b : new String[]{"stony_peaks", "old_growth_pine_taiga", "old_growth_spruce_taiga", "taiga",
                    "windswept_hills", "windswept_forest"}) m.put(b, 0.85);
            m.put("windswept_gravelly_hills", 0.8);
            m.put("meadow", 0.8);
            m.put("cherry_grove", 0.75);
            m.put("pale_garden", 0.75);
            for (String b : new String[]{"plains", "sunflower_plains", "forest", "flower_forest", "birch_forest",
                    "old_growth_birch_forest"}) m.put(b, 0.7);
            m.put("dark_forest", 0.65);
            m.put("river", 0.5);
            m.put("stony_shore", 0.5);
            m.put("beach", 0.4);
            m.put("swamp", 0.45);
            m.put("mangrove_swamp", 0.35);
            m.put("mushroom_fields", 0.5);
            m.put("cold_ocean", 0.6);
            m.put("deep_cold_ocean", 0.6);
            m.put("ocean", 0.5);
            m.put("deep_ocean", 0.5);
            m.put("lukewarm_ocean", 0.35);
            m.put("deep_lukewarm_ocean", 0.35);
            m.put("warm_ocean", 0.2);
            m.put("jungle", 0.25);
            m.put("bamboo_jungle", 0.25);
            m.put("sparse_jungle", 0.3);
            m.put("savanna", 0.2);
            m.put("savanna_plateau", 0.2);
            m.put("windswept_savanna", 0.3);
            for (String b : new String[]{"desert", "badlands", "eroded_badlands", "wooded_badlands"}) m.put(b, 0.0);
            m.put("dripstone_caves", 0.7);
            m.put("lush_caves", 0.6);
            m.put("deep_dark", 0.7);
            return Collections.unmodifiableMap(m);
        }
    }
}
