/*
 * Advances a warmth reserve and a cold value together over one time step, handing the cold change
 * to ColdModel.step with an adjusted duration. The reserve is measured in seconds of protection,
 * capped at durationSeconds, and clamped into that range before use. Settings.read rejects
 * out-of-range numbers with an exception rather than clamping them.
 */
package at.brirotor.winter.world;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Warmth reserve that buffers cold. Outside warmth the reserve drains first
 * and cold only builds up once it is used up; in warmth the reserve charges
 * once cold has gone down to zero.
 */
public final class WarmthReserve {

    public record Settings(boolean enabled, double chargeSeconds, double durationSeconds) {
        public static final Settings DEFAULTS = new Settings(true, 20, 60);

        public static Settings read(FileConfiguration c) {
            return new Settings(c.getBoolean("cold.reserve.enabled", true),
                    number(c, "cold.reserve.charge-seconds", 20, 1, 600),
                    number(c, "cold.reserve.duration-seconds", 60, 1, 600));
        }

        private static double number(FileConfiguration c, String key, double fallback, double min, double max) {
            double value = c.getDouble(key, fallback);
            if (!Double.isFinite(value) || value < min || value > max)
                throw new IllegalArgumentException(key + " must be " + min + ".." + max);
            return value;
        }
    }

    public record Step(double reserve, double cold) {}

    private WarmthReserve() {}

    public static Step step(double reserve, double cold, ColdModel.Exposure exposure,
                            double rate, double seconds, Settings s) {
        // When disabled, the reserve is reported as 0 and cold advances for the full time.
        if (!s.enabled()) return new Step(0, ColdModel.step(cold, rate, seconds));
        reserve = Math.clamp(reserve, 0, s.durationSeconds());
        if (exposure == ColdModel.Exposure.WARM) {
            // Charging starts only once falling cold reaches zero. Example: cold 5, rate -0.5 and
            // 20 s reach zero after 10 s, leaving 10 s of charge at 60 / 20 = 3 per second, which
            // adds 30.
            double charging = rate < 0 ? Math.max(0, seconds - cold / -rate) : 0;
            return new Step(Math.min(s.durationSeconds(), reserve + charging * s.durationSeconds() / s.chargeSeconds()),
                    ColdModel.step(cold, rate, seconds));
        }
        // While cold is rising, the reserve absorbs the seconds first. Example: a reserve of 15
        // over 20 s leaves 5 exposed seconds and a reserve of 0. A non-positive rate uses the full
        // time but still drains the reserve.
        double exposed = rate > 0 ? Math.max(0, seconds - reserve) : seconds;
        return new Step(Math.max(0, reserve - seconds), ColdModel.step(cold, rate, exposed));
    }
}
