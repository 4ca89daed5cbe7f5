/*
 * Builds a Shelter.Drift of seven lines laid across the wind beside a roof anchor. compute shapes
 * each line from noise and hash at its own anchor (base) and reduces it to a comparison profile
 * (rest) using wind shares behind a virtual roof (virtualShares). When a line closes a run of
 * identical profiles, compute may swap it for one of its alternatives. Finished drifts and the
 * per-wind shares are kept in static concurrent maps that all callers share.
 */
package at.brirotor.winter.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drift lines for one roof anchor and wind: seven lines across the
 * wind, shaped by noise and varied so that long runs of identical
 * profiles are broken up. Results are cached.
 */
final class DriftLines {

    private DriftLines() {
    }

    /** Lines on each side of the centre line. */
    static final int SIDE_LINES = 3;

    /** How many neighbours back a run of identical profiles is counted. */
    static final int LOOK = 12;

    /** Noise periods of the end, power and phase components. */
    private static final int PERIOD_END = 3;
    private static final int PERIOD_END_FINE = 2;
    private static final int PERIOD_POWER = 3;
    private static final int PERIOD_PHASE = 2;
    /** Weights of the per-cell hash grain on end, power and phase. */
    private static final double GRAIN_END = 0.15;
    private static final double GRAIN_POWER = 0.2;
    private static final double GRAIN_PHASE = 0.3;
    /** Weight of the second noise layer on power and phase. */
    private static final double OCTAVE = 0.35;
    /** Scale that keeps the phase just below 1. */
    private static final double PHASE_SCALE = 0.999;

    /** Cache key: anchor, clearance, wind and depth cap. */
    private record Key(int anchorX, int anchorZ, int clearance, WindRay.Wind wind, int maxLayers) {
    }

    /**
     * Keys are records, so equal arguments from any caller reach the same entry.
     */
    private static final java.util.Map<Key, Shelter.Drift> CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int CACHE_LIMIT = 4096;

    /**
     * The drift for this anchor and wind, cached; the cache is cleared
     * once it reaches {@link #CACHE_LIMIT} entries.
     */
    static Shelter.Drift of(int anchorX, int anchorZ, int clearance, WindRay.Wind wind, int maxLayers) {
        Key key = new Key(anchorX, anchorZ, clearance, wind, maxLayers);
        Shelter.Drift d = CACHE.get(key);
        if (d != null) {
            return d;
        }
        // At the limit the whole map is dropped rather than single entries, so every drift is
        // computed again afterwards.
        if (CACHE.size() >= CACHE_LIMIT) {
            CACHE.clear();
        }
        d = compute(anchorX, anchorZ, clearance, wind, maxLayers);
        CACHE.put(key, d);
        return d;
    }

    private static Shelter.Drift compute(int anchorX, int anchorZ, int clearance, WindRay.Wind wind, int maxLayers) {
        // A negative reach from the wind ray is raised to 0.
        int reach = Math.max(0, WindRay.singleRayReach(clearance, wind.angle()));
        // Sideways step across the wind.
        int[] up = Shelter.upwindStep(wind);
        // (sx, sz) is the upwind step turned a quarter, so j*(sx, sz) walks across the wind.
        int sx = up[1];
        int sz = -up[0];

        int ref = referenceDepth(maxLayers, clearance);
        double[] shares = virtualShares(clearance, wind, reach);

        // Sample every line, the neighbours looked back over, and the next line.
        int lo = -(SIDE_LINES + LOOK - 1);
        // lo = -(3 + 12 - 1) = -14 and hi = 4 give 19 anchors: the 7 lines, 11 behind the first so
        // its run can be counted back, and one ahead of the last.
        int hi = SIDE_LINES + 1;
        Shelter.Line[] base = new Shelter.Line[hi - lo + 1];
        int[][] profiles = new int[hi - lo + 1][];
        for (int j = lo; j <= hi; j++) {
            base[j - lo] = base(anchorX + j * sx, anchorZ + j * sz, reach);
            // profiles holds the base profiles and is never updated after a swap, so later lines count
            // their runs against base profiles, not replacements.
            profiles[j - lo] = rest(base[j - lo], shares, ref);
        }
        List<Shelter.Line> lines = new ArrayList<>(7);
        for (int s = -SIDE_LINES; s <= SIDE_LINES; s++) {
            // Length of the run of identical profiles ending at this line.
            int k = 1;
            // k ends between 1 and LOOK. For example, three equal profiles ending at this line
            // give k = 3.
            while (k < LOOK && Arrays.equals(profiles[s - k - lo], profiles[s - lo])) {
                k++;
            }
            // Only lines whose run length is a multiple of three (3, 6, 9 or 12) are swapped. If
            // none of the 63 alternatives qualifies, the base line is kept.
            Shelter.Line line = base[s - lo];
            // Break the run with the first alternative whose profile differs
            // from both this line and the next one.
            if (k % PERIOD_END == 0) {
                int[] own = profiles[s - lo];
                int[] next = profiles[s + 1 - lo];
                for (Shelter.Line a : alternatives(line)) {
                    int[] profile = rest(a, shares, ref);
                    if (!Arrays.equals(profile, own) && !Arrays.equals(profile, next)) {
                        line = a;
                        break;
                    }
                }
            }
            lines.add(line);
        }
        return new Shelter.Drift(lines);
    }

    /** The depth profiles are compared at: capped by clearance and maxLayers. */
    static int referenceDepth(int maxLayers, int clearance) {
        // Example: clearance 2 with maxLayers 5 gives 2, clearance 1 gives min(5, 7) = 5, and
        // clearance 3 with maxLayers 10 gives 8.
        return Math.min(maxLayers, Math.min(clearance <= 1 ? 7 : 8, clearance == 2 ? 2 : 8));
    }

    /** One line's shape from noise and hash at its anchor: end, power and phase. */
    static Shelter.Line base(int ax, int az, int reach) {
        // End, power and phase each mix weights that sum to 1 (0.7+0.15+0.15, 0.45+0.2+0.35 once
        // the octave is added, and 0.35+0.3+0.35). Each source is sampled at its own coordinate
        // offsets.
        double coarse = 0.7 * SnowDepth.noise(ax + 7919, az - 104729, PERIOD_END) + GRAIN_END * SnowDepth.noise(ax - 3571, az + 2741, PERIOD_END_FINE) + GRAIN_END * SnowDepth.hash(ax + 86028121, az - 49979687);
        double power = (1.0 - GRAIN_POWER - OCTAVE) * SnowDepth.noise(ax - 15485863, az + 32452843, PERIOD_POWER) + GRAIN_POWER * SnowDepth.hash(ax + 49979687, az + 86028121);
        double phase = 0.35 * SnowDepth.noise(ax + 104395301, az - 122949823, PERIOD_PHASE) + GRAIN_PHASE * SnowDepth.hash(ax - 122949823, az + 104395301);
        // Second noise layer at a finer period.
        power += OCTAVE * SnowDepth.noise(ax - 7477, az + 19391, Math.max(1, PERIOD_POWER - 1));
        // Math.max keeps the finer period at least 1; with the current constants these periods are
        // 2 and 1.
        phase += OCTAVE * SnowDepth.noise(ax + 65537, az - 999331, Math.max(1, PERIOD_PHASE - 1));
        // Because spread returns 0..1, the end lies in reach+0.5..reach+2.0, the power in 0.6..1.8
        // and the phase in 0..0.999.
        return new Shelter.Line(reach, reach + 0.5 + 1.5 * spread(coarse), 0.6 + 1.2 * spread(power), spread(phase) * PHASE_SCALE);
    }

    /** Maps 0.3..0.7 onto 0..1, clamped. */
    private static double spread(double v) {
        // Example: 0.5 gives 0.5, 0.3 or less gives 0, and 0.7 or more gives 1.
        return Math.max(0.0, Math.min(1.0, (v - 0.3) / 0.4));
    }

    /** Variants of a line with shifted phase, end share and power, excluding the line itself. */
    static List<Shelter.Line> alternatives(Shelter.Line d) {
        // t inverts the end formula from base to recover the end share.
        double t = (d.end() - d.reach() - 0.5) / 1.5;
        List<Shelter.Line> out = new ArrayList<>(63);
        // 4 phase shifts × 4 end shares × 4 powers give 64 variants; skipping the unchanged one
        // leaves 63, with the half-turn phase shift tried first.
        for (double ph : new double[]{0.5, 0.25, 0.75, 0.0}) {
            for (double tt : new double[]{t, 1 - t, 0.0, 1.0}) {
                // 2.4 - power mirrors the power around 1.2, which keeps it within 0.6..1.8.
                for (double pw : new double[]{d.power(), 2.4 - d.power(), 0.6, 1.8}) {
                    if (ph == 0 && tt == t && pw == d.power()) {
                        continue;
                    }
                    double v = d.phase() + ph;
                    // The shifted phase wraps back into 0..1 and is then scaled by PHASE_SCALE.
                    out.add(new Shelter.Line(d.reach(), d.reach() + 0.5 + 1.5 * tt, pw, (v - Math.floor(v)) * PHASE_SCALE));
                }
            }
        }
        return out;
    }

    /**
     * A line's profile at depth {@code full}, reduced by the wind shares:
     * cells with a share of at least 0.25 get a scaled depth, and each cell
     * keeps at least one less than its predecessor.
     */
    static int[] rest(Shelter.Line line, double[] shares, int full) {
        // Example: full 4, cells [4, 4, 4] and shares [0.5, 0.1, 0.1] give [2, 1, 0]. The first
        // cell takes round(0.5*4) = 2, and the low shares after it keep only creep, falling by one
        // each cell.
        int[] prof = line.cells(full);
        int[] out = new int[prof.length];
        int up = 0;
        for (int i = 0; i < prof.length; i++) {
            int l = Math.min(full, prof[i]);
            // creep is never more than the cell's own depth l, and it is 0 after an empty cell.
            int creep = up > 0 ? Math.max(0, Math.min(l, up - 1)) : 0;
            // Cells past the sampled shares count as share 0 and keep only creep.
            double share = i < shares.length ? shares[i] : 0;
            out[i] = share >= WindRay.MIN_SHARE ? Math.max(creep, Math.max(1, Math.min(l, (int) Math.round(share * full)))) : creep;
            up = out[i];
        }
        return out;
    }

    private record SharesKey(int clearance, WindRay.Wind wind) {
    }

    private static final java.util.Map<SharesKey, double[]> SHARES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Wind shares behind a virtual lean-to roof {@code clearance} blocks
     * high, sampled along the wind; cached per clearance and wind.
     */
    static double[] virtualShares(int clearance, WindRay.Wind wind, int reach) {
        // Shares are cached per clearance and wind, with no size limit.
        return SHARES.computeIfAbsent(new SharesKey(clearance, wind), k -> {
            int[] up = Shelter.upwindStep(wind);
            int ux = up[0];
            int uz = up[1];
            // Solid ground, and a roof over the upwind half-plane.
            int top = clearance + 1;
            WindRay.Voxels roof = new WindRay.Voxels() {
                private boolean roofed(int x, int z) {
                    // A cell is roofed when its dot product with the upwind step is at most 0.
                    // Every sample point below lies d steps along the negated upwind step, so it
                    // meets this test.
                    return x * ux + z * uz <= 0;
                }

                @Override
                public boolean loaded(int x, int z) {
                    // Every column of the virtual world reports as loaded.
                    return true;
                }

                @Override
                public boolean blocks(int x, int y, int z) {
                    // Solid blocks are the ground at y ≤ 0 and the roof at y = clearance + 1 over
                    // roofed cells; everything in between is open.
                    return y <= 0 || (y == top && roofed(x, z));
                }

                @Override
                public int height(int x, int z) {
                    return roofed(x, z) ? top : 0;
                }
            };
            double[] out = new double[10];
            // Ten samples are taken, each the free value divided by 8.0. d = 0 is the anchor
            // column itself.
            for (int d = 0; d < out.length; d++) {
                // One block above ground, d steps downwind.
                out[d] = WindRay.free(roof, -ux * d, 1, -uz * d, wind) / 8.0;
            }
            return out;
        });
    }
}
