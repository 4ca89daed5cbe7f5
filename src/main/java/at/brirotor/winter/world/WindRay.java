/*
 * Estimates how open a block is to wind-driven snow by tracing eight slanted rays upward through a
 * Voxels view. free jitters each ray's start inside a 3x3 grid using a xorshift stream seeded from
 * the block position, and spreads the rays over tilt and direction around the Wind. It counts the
 * rays that ray reports as reaching a layer above every column, and exposure divides that count by
 * eight. StrictMath keeps results identical across platforms.
 */
package at.brirotor.winter.world;

/**
 * Wind exposure of a block: a cone of rays is traced upward against the wind,
 * and the share of rays reaching open sky is the exposure.
 */
public final class WindRay {

    private WindRay() {}

    /** Half width of a flake, added around each ray. */
    public static final double FLAKE_HALF_WIDTH = 0.05;
    /** Number of rays in the cone. */
    public static final int CONE_RAYS = 8;
    /** Spread of the rays around the wind angle and wind direction, in degrees. */
    public static final double CONE_ANGLE_SPREAD = 5;
    public static final double CONE_DIRECTION_SPREAD = 45;
    /** Spread of the ray start points around the block centre. */
    public static final double LANDING_SPREAD = 0.45;
    public static final double MIN_SHARE = 0.25;
    private static final int SEED_SALT = 0x51;

    /** Block access for the ray tracer. */
    public interface Voxels {
        boolean blocks(int x, int y, int z);

        boolean loaded(int x, int z);

        /** Height of the highest block in the column. */
        int height(int x, int z);
    }

    /**
     * angle is the tilt from vertical, where 0 rises straight up, and from is the compass
     * direction of the horizontal shift. maxHeight is the most layers a ray may climb.
     */
    public record Wind(double angle, double from, int maxHeight) {}

    /**
     * Traces a ray upward from (sx, sz) at y0, layer by layer. Returns true
     * once a layer's cross section lies above every column's height, false
     * on an unloaded column, a blocking block, or when maxRise is exhausted.
     */
    public static boolean ray(Voxels v, double sx, double sz, int y0,
                              double angle, double from, int maxRise, double w) {
        double tn = StrictMath.tan(StrictMath.toRadians(angle));
        // The horizontal shift per layer is tan(angle): from 0 moves toward negative z and from 90
        // toward positive x. Example: angle 45 and from 0 give dx 0 and dz -1.
        double dx = StrictMath.sin(StrictMath.toRadians(from)) * tn;
        double dz = -StrictMath.cos(StrictMath.toRadians(from)) * tn;
        for (int k = y0; k < y0 + maxRise; k++) {
            double x0 = sx + dx * (k - y0), z0 = sz + dz * (k - y0);
            double x1 = x0 + dx, z1 = z0 + dz;
            // The footprint spans this layer's segment widened by w on each side, and ceil minus 1
            // with floor turns it into block columns. Example: x fixed at 10.5 with w 0.05 covers
            // column 10 only, while x at 10.0 covers columns 9 and 10.
            int xl = (int) Math.ceil(Math.min(x0, x1) - w) - 1;
            int xh = (int) Math.floor(Math.max(x0, x1) + w);
            int zl = (int) Math.ceil(Math.min(z0, z1) - w) - 1;
            int zh = (int) Math.floor(Math.max(z0, z1) + w);
            boolean open = true;
            for (int zi = zl; zi <= zh; zi++)
                for (int xi = xl; xi <= xh; xi++) {
                    // Any unloaded column or blocking block in the footprint ends the ray as not
                    // free, the layer y0 included.
                    if (!v.loaded(xi, zi)) return false;
                    if (v.blocks(xi, k, zi)) return false;
                    // The layer counts as open sky only when no column in the footprint has a
                    // height above k.
                    if (v.height(xi, zi) > k) open = false;
                }
            if (open) return true;
        }
        return false;
    }

    /** Share of free cone rays, 0..1. */
    public static double exposure(Voxels v, int x, int y0, int z, Wind wind) {
        return free(v, x, y0, z, wind) / (double) CONE_RAYS;
    }

    /**
     * How many of the [#CONE_RAYS] rays from the block reach open sky. Start
     * points are jittered deterministically per block position.
     */
    public static int free(Voxels v, int x, int y0, int z, Wind wind) {
        final int n = CONE_RAYS;
        // With 8 rays g is 3, so start points fall in a 3x3 grid whose ninth cell stays empty.
        int g = (int) Math.round(Math.sqrt(n));
        int free = 0;
        double cx = x + 0.5, cz = z + 0.5;
        int[] state = {seed(x, y0, z, SEED_SALT)};
        for (int i = 0; i < n; i++) {
            // Each offset is a grid cell plus a jitter in [0, 1), scaled to -0.5..0.5 and then to
            // ±0.45 around the block centre through LANDING_SPREAD.
            double gx = ((i % g) + next(state)) / g - 0.5;
            double gz = (((Math.floorDiv(i, g)) % g) + next(state)) / g - 0.5;
            // i * 3 % 8 visits 0..7 in the order 0, 3, 6, 1, 4, 7, 2, 5, so tilts spread over
            // ±4.375 degrees out of step with the directions.
            double angle = wind.angle()
                    + CONE_ANGLE_SPREAD * (((i * 3 % n) + 0.5) / n * 2 - 1);
            // Directions run evenly from -39.375 to +39.375 degrees around wind.from.
            double from = wind.from()
                    + CONE_DIRECTION_SPREAD * ((i + 0.5) / n * 2 - 1);
            if (ray(v, cx + gx * 2 * LANDING_SPREAD, cz + gz * 2 * LANDING_SPREAD,
                    y0, angle, from, wind.maxHeight(), FLAKE_HALF_WIDTH)) free++;
        }
        return free;
    }

    /** Horizontal reach of a single ray over the given clearance. */
    public static int singleRayReach(int clearance, double angle) {
        // Example: clearance 4 at 45 degrees gives floor(4 + 0.45) = 4.
        return (int) Math.floor(clearance * StrictMath.tan(StrictMath.toRadians(angle))
                + 0.5 - FLAKE_HALF_WIDTH);
    }

    /** Horizontal reach of the widest cone ray. */
    public static int horizontalReach(Wind wind) {
        // The cap at 89 degrees keeps the tangent finite. Example: angle 40 and maxHeight 10 give
        // ceil(10 * tan 45) + 1 = 11.
        double steepest = Math.min(89, wind.angle() + CONE_ANGLE_SPREAD);
        return (int) Math.ceil(wind.maxHeight()
                * StrictMath.tan(StrictMath.toRadians(steepest))) + 1;
    }

    static int seed(int x, int y, int z, int salt) {
        // The same position always yields the same seed, so repeated calls for a block give the
        // same jitter.
        return (x * 73856093) ^ (y * 19349663) ^ (z * 83492791) ^ salt;
    }

    /** Xorshift step; returns a value in [0, 1). */
    static double next(int[] state) {
        // A zero state would stay zero under xorshift, so it is replaced by 1.
        int s = state[0] == 0 ? 1 : state[0];
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        state[0] = s;
        // The mask reads the int as unsigned, and dividing by 2^32 maps it into [0, 1).
        return (s & 0xFFFFFFFFL) / 4294967296.0;
    }
}
