/*
 * Boosts horizontal speed: input times 1 + 0.08·(multiplier − 1), plus 0.035 downhill, capped at
 * max, never below input.
 */
package at.brirotor.winter.world;

public final class SleddingMath {
    private SleddingMath() {
    }

    public static double speed(double horizontal, double multiplier, boolean downhill, double max) {
        if (horizontal < 0.02) return horizontal;
        double push = horizontal * (1.0 + (multiplier - 1.0) * 0.08) + (downhill ? 0.035 : 0.0);
        return Math.max(horizontal, Math.min(max, push));
    }
}
