/*
 * Works out how many snow layers a spot gets from the wind and the terrain around it, reading the
 * world only through the World interface. target drives the work: it takes exposure from WindRay,
 * measures how far the cover runs upwind with under, anchors a drift that far upwind, and refines
 * the distance along the 45 degree flanks. It then adds the ceiling checks and the upwind
 * neighbour's own snow, and combines everything in layers. candidate is a cheaper prefilter that
 * looks for lower upwind columns, and its offset list is cached for the last wind seen. Line
 * memoizes its drift profiles per height, and blocksRay with SMALL_PLANTS holds the material rules
 * the world views share.
 */
package at.brirotor.winter.world;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wind shelter for snow: how many snow layers a spot gets, from its wind exposure, the cover
 * upwind of it and the drift profile behind that cover.
 */
public final class Shelter {

    private Shelter() {}

    // ------------------------------------------------------------------ material prints

    /** Small plants the snow overgrows — they do not stop the view of the sky. */
    static final Set<String> SMALL_PLANTS = Set.of(
            "SHORT_GRASS", "FERN", "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET",
            "RED_TULIP", "ORANGE_TULIP", "WHITE_TULIP", "PINK_TULIP", "OXEYE_DAISY", "CORNFLOWER",
            "LILY_OF_THE_VALLEY", "TORCHFLOWER", "DEAD_BUSH", "PINK_PETALS", "WILDFLOWERS",
            "LEAF_LITTER", "SHORT_DRY_GRASS", "BUSH");

    private static final Set<String> AIR = Set.of("AIR", "CAVE_AIR", "VOID_AIR");

    /**
     * Whether a material stops the view of the sky.
     *
     * <p>Pure material logic, without any world access. {@code ownSnow} makes our own snow
     * transparent; {@code leavesBlock} decides whether leaves count as blocking.
     */
    public static boolean blocksRay(String material, boolean ownSnow, boolean leavesBlock) {
        // Air variants and small plants never block, whatever the flags say.
        if (AIR.contains(material) || SMALL_PLANTS.contains(material)) return false;
        // Only the exact name SNOW turns see-through; other snow materials fall through and block.
        if (ownSnow && material.equals("SNOW")) return false;
        // The suffix test covers every leaf kind at once.
        if (material.endsWith("_LEAVES")) return leavesBlock;
        return true;
    }

    // ------------------------------------------------------------------ neighbourhood candidacy

    /** Bearings around the wind direction, in degrees, that the candidate filter probes. */
    private static final double[] FILTER_DIRECTIONS = {-45, -22.5, 0, 22.5, 45};

    /** Cache key of the filter offsets. */
    private record FilterKey(double from, int reach) {}

    private record Filter(FilterKey key, int[] offsets) {}

    private static volatile Filter filterCache;

    /**
     * Offsets ({@code dx, dz} pairs) of the upwind cells within the wind's reach, on five bearings
     * around the wind direction.
     */
    static int[] filterOffsets(WindRay.Wind wind) {
        FilterKey key = new FilterKey(wind.from(), WindRay.horizontalReach(wind));
        Filter f = filterCache;
        // Only one entry is cached, so a wind with a different from or reach recomputes and
        // replaces it. The returned array is shared by every caller that hits the cache, so
        // callers must not change it.
        if (f != null && f.key.equals(key)) return f.offsets;

        // The linked set drops cells that several bearings round to, and keeps nearest rings
        // first. With from = 0 and d = 1, the bearings -22.5, 0 and 22.5 all round to (0,-1),
        // because sin 22.5° ≈ 0.38 rounds to 0.
        LinkedHashSet<Long> cells = new LinkedHashSet<>();
        for (int d = 1; d <= key.reach; d++) {
            for (double off : FILTER_DIRECTIONS) {
                double a = StrictMath.toRadians(wind.from() + off);
                // x follows sin and z follows -cos, so from = 90 points to +x and from = 0 points
                // to -z, the convention the other bearing code here uses as well.
                int dx = (int) Math.round(StrictMath.sin(a) * d);
                int dz = (int) Math.round(-StrictMath.cos(a) * d);
                // dx fills the high 32 bits and dz is masked into the low 32, so a negative dz
                // cannot spill into dx; the arithmetic shift and the int cast below restore both
                // signs.
                if (dx != 0 || dz != 0) cells.add(((long) dx << 32) | (dz & 0xFFFFFFFFL));
            }
        }
        // Two ints per cell, dx then dz.
        int[] out = new int[cells.size() * 2];
        int i = 0;
        for (long c : cells) { out[i++] = (int) (c >> 32); out[i++] = (int) c; }
        filterCache = new Filter(key, out);
        return out;
    }

    /** World access of the calculation. */
    public interface World extends WindRay.Voxels {

        int rawHeight(int x, int z);

        boolean surface(int x, int y, int z);

        boolean room(int x, int y, int z);

        int minY();

        /** Our own seasonal snow at a position, in layers (0 where there is none). */
        int snowLayers(int x, int y, int z);
    }

    // ------------------------------------------------------------------ verdict

    /** Whether an upwind column within reach stands at least two blocks lower than this one. */
    public static boolean candidate(World w, int x, int z, WindRay.Wind wind) {
        int here = w.rawHeight(x, z);
        int[] off = filterOffsets(wind);
        for (int i = 0; i < off.length; i += 2) {
            int nx = x + off[i], nz = z + off[i + 1];
            // Unloaded neighbours are skipped rather than treated as lower.
            if (!w.loaded(nx, nz)) continue;
            // With here = 70, a neighbour with raw height 68 qualifies at once; one at 69
            // qualifies only if its height through our own snow is at most 68.
            int rh = w.rawHeight(nx, nz);
            // two lower outright, or one lower with only our own snow making up the difference
            if (rh <= here - 2 || (rh == here - 1 && w.height(nx, nz) <= here - 2)) return true;
        }
        return false;
    }

    /** Upwind neighbour step along the dominant axis of the wind direction. */
    static int[] upwindStep(WindRay.Wind wind) {
        // Takes the axis with the larger component and steps one block along it; on equal
        // magnitude x wins. For example, from = 270 gives sx = -1 and the step (-1, 0).
        double a = StrictMath.toRadians(wind.from());
        double sx = StrictMath.sin(a), sz = -StrictMath.cos(a);
        if (Math.abs(sx) >= Math.abs(sz)) return new int[]{sx > 0 ? 1 : -1, 0};
        return new int[]{0, sz > 0 ? 1 : -1};
    }

    /**
     * How many blocks upwind the columns stay at or above foot height, up to the wind's reach;
     * unloaded columns count as full reach.
     */
    public static int under(World w, int x, int y, int z, WindRay.Wind wind) {
        // Walks rounded steps along the wind bearing. For example, if the columns at d = 1 and 2
        // reach y and the column at d = 3 does not, it returns 2. Unloaded columns count as full
        // cover, so a spot at a load edge is treated as sheltered all the way out.
        int reach = WindRay.horizontalReach(wind);
        double a = StrictMath.toRadians(wind.from());
        double sx = StrictMath.sin(a), sz = -StrictMath.cos(a);
        for (int d = 1; d <= reach; d++) {
            int px = x + (int) Math.round(sx * d), pz = z + (int) Math.round(sz * d);
            if (!w.loaded(px, pz)) return reach;
            if (w.height(px, pz) < y) return d - 1;
        }
        return reach;
    }

    /**
     * Our own snow layers on the upwind neighbour at the same height, if that neighbour is a
     * surface below its column's top; 0 otherwise.
     */
    public static int upwindLayers(World w, int x, int y, int z, WindRay.Wind wind) {
        // The neighbour must hold our snow, be a surface, and lie below the top of its own column,
        // so there is something above it in that column.
        int[] step = upwindStep(wind);
        int nx = x + step[0], nz = z + step[1];
        if (!w.loaded(nx, nz)) return 0;
        int layers = w.snowLayers(nx, y, nz);
        return layers > 0 && w.surface(nx, y, nz) && y < w.height(nx, nz) ? layers : 0;
    }

    /** Layer cap under a low ceiling. */
    public static final int LOW_CEILING_LAYERS = 2;

    /**
     * Surface levels below the top of the column, top to bottom, down to {@code below} blocks
     * under it and above the world's minimum height.
     */
    public static List<Integer> surfaces(World w, int x, int z, int below) {
        // For h = 80 and below = 3, it checks 79 down to 76, one more level than below, and never
        // reaches minY itself.
        int h = w.height(x, z);
        List<Integer> levels = new ArrayList<>(2);
        for (int wy = h - 1; wy >= h - below - 1 && wy > w.minY(); wy--) {
            if (w.surface(x, wy, z)) levels.add(wy);
        }
        return levels;
    }

    // ------------------------------------------------------------------ drift

    /**
     * One drift line: {@code reach} cells, growing towards {@code end} with the given
     * {@code power}, offset by {@code phase}.
     */
    public static final class Line {
        private final int reach;
        private final double end;
        private final double power;
        private final double phase;
        /** Memo of the profiles for full heights 0..8. */
        private final AtomicReferenceArray<int[]> memo = new AtomicReferenceArray<>(9);

        public Line(int reach, double end, double power, double phase) {
            this.reach = reach;
            this.end = end;
            this.power = power;
            this.phase = phase;
        }

        public int reach() { return reach; }

        public double end() { return end; }

        public double power() { return power; }

        public double phase() { return phase; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Line l && l.reach == reach && Double.compare(l.end, end) == 0
                    && Double.compare(l.power, power) == 0 && Double.compare(l.phase, phase) == 0;
        }

        @Override
        public int hashCode() { return Objects.hash(reach, end, power, phase); }

        @Override
        public String toString() {
            return "Line[reach=" + reach + ", end=" + end + ", power=" + power + ", phase=" + phase + "]";
        }

        /** Height profile of this line for a full height {@code n}, by distance. */
        int[] cells(int n) {
            // heights outside 0..8 are computed without the memo
            if (n < 0 || n > 8) return compute(n);
            int[] r = memo.get(n);
            if (r == null) { r = compute(n); memo.set(n, r); }
            return r;
        }

        private int[] compute(int n) {
            // The array spans distances 0..reach+2, with the full height at 0 and zero at the far
            // end.
            int len = reach + 2;
            int[] r = new int[len + 1];
            r[0] = n;
            for (int u = 1; u < len; u++) {
                // Once u reaches end, the power term is 1, so any phase of zero or more floors to
                // at least n and gives 0. For n = 4, end = 4, power 1 and phase 0, distances 1..4
                // give 3, 2, 1, 0.
                r[u] = Math.max(0, n - (int) Math.floor(n * StrictMath.pow(Math.min(1.0, u / end), power) + phase));
            }
            r[len] = 0;
            // slopes of at most two layers per block, in both directions
            for (int u = 1; u < len; u++) {
                // The forward pass lifts any cell that drops more than two below the previous one.
                // The backward pass then lowers any cell more than two above the next one, and
                // because r[len] is 0, r[len-1] ≤ 2, r[len-2] ≤ 4, and so on.
                r[u] = Math.max(r[u], r[u - 1] - 2);
            }
            for (int u = len - 1; u >= 1; u--) {
                r[u] = Math.min(r[u], r[u + 1] + 2);
            }
            return r;
        }
    }

    /** A drift made of an odd number of lines; the middle one is the centre line. */
    public record Drift(List<Line> lines) {

        public Drift(int reach, double end, double power, double phase) {
            this(List.of(new Line(reach, end, power, phase)));
        }

        public Drift(List<Line> lines) {
            // Copies first, so a list the caller changes later does not affect the drift. An empty
            // list or an even count is rejected, since the centre is taken at index size / 2.
            lines = List.copyOf(lines);
            if (lines.isEmpty() || lines.size() % 2 == 0) {
                throw new IllegalArgumentException("odd number of lines: " + lines.size());
            }
            this.lines = lines;
        }

        /** Drift at an anchor for a wind of the given angle from 270 degrees, capped at 4 layers. */
        public static Drift of(int x, int z, int clearance, double angle) {
            return of(x, z, clearance, new WindRay.Wind(angle, 270, 12), 4);
        }

        public static Drift of(int x, int z, int clearance, WindRay.Wind wind, int n) {
            return DriftLines.of(x, z, clearance, wind, n);
        }

        /** Reach of the centre line. */
        public int reach() { return lines.get(lines.size() / 2).reach(); }

        /** Layers at distance {@code dist} for a full height {@code n}; side lines lose two layers per step from the centre. */
        public int profile(int n, double dist) {
            // The epsilon lets a distance that lands a hair below a whole number still count as
            // that whole number.
            int d = (int) Math.floor(dist + 1e-9);
            // At the cover itself, or with no height, it returns the full height, clamped at 0.
            if (d <= 0 || n <= 0) return Math.max(0, n);
            int mid = lines.size() / 2;
            int best = 0;
            for (int i = 0; i < lines.size(); i++) {
                int[] c = lines.get(i).cells(n);
                // Lines whose array ends before d add nothing. best starts at 0, so the result is
                // never negative. For example, with a centre cell of 4 and side cells of 5, the
                // answer is max(4, 5 - 2) = 4.
                if (d < c.length) best = Math.max(best, c[d] - 2 * Math.abs(i - mid));
            }
            return best;
        }
    }

    /** Distance to the cover: {@code under}, or less if the cover ends sooner along the 45 degree flanks. */
    public static double distance(World w, int x, int y, int z, WindRay.Wind wind, int under) {
        // For example, under = 6 with flank walks of 3 and 5 gives min(6, 4.23), which profile
        // floors to 4.
        return Math.min(under, 1.41 * Math.min(underAlong(w, x, y, z, wind, -45), underAlong(w, x, y, z, wind, 45)));
    }

    /** Like {@link #under}, but in unit steps along a bearing offset from the wind direction. */
    static int underAlong(World w, int x, int y, int z, WindRay.Wind wind, double off) {
        int reach = WindRay.horizontalReach(wind);
        double a = StrictMath.toRadians(wind.from() + off);
        // step snaps each component to -1, 0 or 1, with a small dead band so that rounding noise
        // near zero, as in cos 90°, gives no step.
        int sx = step(StrictMath.sin(a)), sz = step(-StrictMath.cos(a));
        if (sx == 0 && sz == 0) return reach;
        for (int d = 1; d <= reach; d++) {
            int px = x + sx * d, pz = z + sz * d;
            if (!w.loaded(px, pz)) return reach;
            if (w.height(px, pz) < y) return d - 1;
        }
        return reach;
    }

    private static int step(double v) { return Math.abs(v) < 1e-9 ? 0 : (v > 0 ? 1 : -1); }

    /** Anchor of the drift: {@code under} blocks upwind of the position. */
    static int[] anchor(int x, int z, WindRay.Wind wind, int under) {
        double a = StrictMath.toRadians(wind.from());
        // Uses the same sin / -cos rounding as under, so the anchor lands on the column where that
        // walk stopped.
        return new int[]{x + (int) Math.round(StrictMath.sin(a) * under), z + (int) Math.round(-StrictMath.cos(a) * under)};
    }

    // ------------------------------------------------------------------ command

    /**
     * Snow layers for a spot.
     *
     * <p>{@code share} is the exposure (1 = exposed, 0 = sheltered). The full height is capped by
     * headroom and ceiling, then by the drift profile; below an exposure of 0.25 only the creep
     * from the upwind neighbour's snow remains.
     */
    public static int layers(double share, int target, int headroom, boolean sky, boolean lowCeiling,
                             Drift drift, double dist, int upwindLayers) {
        // For example, take target 6, headroom 8, open sky, no low ceiling and a profile value of
        // 4: full = 6 and line = 4. With share 0.5, round(3) gives 3; with upwind snow of 5 the
        // creep is min(4, 4) = 4, so the result is 4. With share 0.1, only the creep of 4 is left.
        // At share ≥ 0.25 the result is at least 1 even when line is 0.
        if (target <= 0) return 0;
        int full = Math.min(Math.min(target, headroom), Math.min(sky ? 8 : 7, lowCeiling ? LOW_CEILING_LAYERS : 8));
        int line = Math.min(full, drift.profile(full, dist));
        // one layer below the upwind neighbour's snow, within the drift line
        int creep = upwindLayers > 0 ? Math.max(0, Math.min(line, upwindLayers - 1)) : 0;
        if (share >= WindRay.MIN_SHARE) return Math.max(creep, Math.max(1, Math.min(line, (int) Math.round(share * full))));
        return creep;
    }

    // ------------------------------------------------------------------ shade

    /** Whether {@code (px,py,pz)} may shade the spot {@code (x,y,z)} in this wind. */
    public static boolean mayShade(int px, int py, int pz, int x, int y, int z, WindRay.Wind wind) {
        // Builds a new Shade on every call; callers that test many points can keep one Shade from
        // of.
        return Shade.of(wind).test(px, py, pz, x, y, z);
    }

    public record Shade(double tan, double upX, double upZ, int maxHeight) {
        /** Shade cone of a wind, 5 degrees wider than the wind angle, at most 89 degrees. */
        public static Shade of(WindRay.Wind wind) {
            double a = StrictMath.toRadians(wind.from());
            // The cone's half-angle is the wind angle plus 5 degrees, capped at 89 so the tangent
            // stays finite; the up vector uses the same sin / -cos convention as the other bearing
            // code.
            return new Shade(StrictMath.tan(StrictMath.toRadians(Math.min(89, wind.angle() + 5))),
                    StrictMath.sin(a), -StrictMath.cos(a), wind.maxHeight());
        }

        /** Whether {@code (px,py,pz)} lies in the shade cone above {@code (x,y,z)} and not more than 1.5 blocks downwind. */
        public boolean test(int px, int py, int pz, int x, int y, int z) {
            int rise = py - y;
            // Only points from the spot's own level up to maxHeight above it can shade.
            if (rise < 0 || rise > maxHeight) return false;
            double dx = px - x, dz = pz - z;
            // The radius widens with height; with tan = 1 and rise 2 it is 5 blocks.
            double reach = (rise + 1) * tan + 2;
            if (dx * dx + dz * dz > reach * reach) return false;
            // The dot product with the upwind direction is negative downwind, so points more than
            // 1.5 blocks downwind are excluded.
            return dx * upX + dz * upZ >= -1.5;
        }
    }

    public static int target(World w, int x, int y, int z, WindRay.Wind wind, int onExposed, int cap) {
        // Returns before any world read when nothing is to be placed.
        if (onExposed <= 0) return 0;
        double share = WindRay.exposure(w, x, y, z, wind);
        boolean sky = w.room(x, y + 1, z);
        int under = under(w, x, y, z, wind);
        int[] a = anchor(x, z, wind, under);
        // The clearance passed is the height of the column top above the spot; cap is passed both as
        // the drift's layer cap and as the headroom.
        Drift drift = Drift.of(a[0], a[1], w.height(x, z) - y, wind, cap);
        // When the cover runs at least two past the centre line's reach, the two flank walks are
        // skipped and the plain cover length is used.
        double dist = under >= drift.reach() + 2 ? under : distance(w, x, y, z, wind, under);
        // room for one block above, but not for two
        boolean ceiling = sky && !w.room(x, y + 2, z);
        return layers(share, onExposed, cap, sky, ceiling, drift, dist, upwindLayers(w, x, y, z, wind));
    }
}
