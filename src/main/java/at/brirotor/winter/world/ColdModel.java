/*
 * Turns a player's exposure into a frost rate per second, advances a frost level in 0..1 with it,
 * maps the level to freeze ticks, and lowers it when warm food is eaten. Settings.read validates
 * the cold.* keys into an immutable record, and every calculation takes that record instead of
 * keeping state of its own. The class holds no mutable state, so its static methods can be called
 * in any order. A typical update picks an Exposure, gets perSecond, feeds it to step and shows
 * freezeTicks of the new level.
 */
package at.brirotor.winter.world;

/**
 * Core of the cold: how fast frost rises and melts per second for the
 * exposure of each column, plus the settings read from the
 * {@code cold.*} config block.
 *
 * <p>Units are frost per second in {@code 0..1}; 1.0 is fully frozen and
 * maps to {@link #FULLY_FROZEN} ticks of freeze.
 */
public final class ColdModel {

    /** Freeze ticks that mean "fully frozen". */
    public static final int FULLY_FROZEN = 140;

    /** How exposed a player is to the cold. */
    public enum Exposure { WARM, SHELTERED, OUTSIDE }

    /** Settings from the {@code cold.*} config block. */
    public record Settings(
            boolean enabled,
            double maxFrost,
            boolean damage,
            int warmRadius,
            double minutesToFreeze,
            boolean breath,
            boolean warnings,
            double warmFood,
            /** Hand-held items that count as hand warmers (cold.hand-warmers). */
            java.util.Set<org.bukkit.Material> handWarmers) {

        /** Hand warmers used when the config lists none. */
        public static final java.util.Set<org.bukkit.Material> DEFAULT_HAND_WARMERS =
                java.util.Set.of(org.bukkit.Material.LANTERN, org.bukkit.Material.SOUL_LANTERN);

        /** Defaults for unset keys. */
        public static final Settings DEFAULTS = new Settings(true, 0.40, false, 4, 3.0, true, true, 0.5);

        /**
         * Set.copyOf makes the set unmodifiable and throws on a null set or a null element, so
         * every Settings holds its own fixed set, including those built by read.
         */
        public Settings {
            handWarmers = java.util.Set.copyOf(handWarmers);
        }

        /** Constructor without the hand-warmer items: the defaults. */
        public Settings(
                boolean enabled, double maxFrost, boolean damage, int warmRadius, double minutesToFreeze,
                boolean breath, boolean warnings, double warmFood
        ) {
            // DEFAULTS is built through this constructor, so its hand warmers are
            // DEFAULT_HAND_WARMERS.
            this(enabled, maxFrost, damage, warmRadius, minutesToFreeze, breath, warnings, warmFood, DEFAULT_HAND_WARMERS);
        }

        /**
         * Reads the {@code cold.*} block, rejecting nonsense instead of
         * clamping silently. Unset keys fall back to {@link #DEFAULTS}.
         *
         * @throws IllegalArgumentException for out-of-range numbers or unknown items
         */
        public static Settings read(org.bukkit.configuration.file.FileConfiguration c) {
            // Each number goes through number(), so for example cold.max-frost 1.2 or NaN throws
            // instead of being clamped into range.
            double maxFrost = number(c, "cold.max-frost", DEFAULTS.maxFrost, 0, 1);
            double minutes = number(c, "cold.minutes-to-freeze", DEFAULTS.minutesToFreeze, 0.5, 60);
            // This key is read as an int and skips number(), so the 1..8 check below is its only
            // validation.
            int radius = c.getInt("cold.warm-radius", DEFAULTS.warmRadius);
            if (radius < 1 || radius > 8) {
                throw new IllegalArgumentException("cold.warm-radius must be 1..8");
            }
            java.util.Set<org.bukkit.Material> hands = java.util.EnumSet.noneOf(org.bukkit.Material.class);
            if (c.isList("cold.hand-warmers")) {
                for (String name : c.getStringList("cold.hand-warmers")) {
                    // Each name is trimmed, uppercased and stripped of a MINECRAFT: prefix, so "
                    // minecraft:lantern" resolves to LANTERN.
                    org.bukkit.Material m = org.bukkit.Material.getMaterial(
                            name == null ? "" : name.trim().toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", ""));
                    // Legacy materials are rejected as well as unknown names, and a single bad
                    // entry fails the whole read.
                    if (m == null || m.isLegacy()) {
                        throw new IllegalArgumentException("cold.hand-warmers: unknown item " + name);
                    }
                    hands.add(m);
                }
            } else {
                // When the key is unset or is not a list, the default warmers apply.
                hands.addAll(DEFAULT_HAND_WARMERS);
            }
            double food = number(c, "cold.warm-food", DEFAULTS.warmFood, 0, 1);
            // The hot-meals switch overrides cold.warm-food only after that value has been
            // validated, so a bad value still throws even when meals are off.
            if (!c.getBoolean("cold.hot-meals.enabled", true)) {
                food = 0.0;
            }
            // Turning warm hands off empties the set, whatever the list held.
            if (!c.getBoolean("cold.warm-hands.enabled", true)) {
                hands = java.util.Set.of();
            }
            return new Settings(
                    c.getBoolean("cold.enabled", DEFAULTS.enabled),
                    maxFrost,
                    c.getBoolean("cold.damage", DEFAULTS.damage),
                    radius,
                    minutes,
                    c.getBoolean("cold.breath", DEFAULTS.breath),
                    c.getBoolean("cold.warnings", DEFAULTS.warnings),
                    food,
                    hands
            );
        }

        /**
         * The returned value is range-checked even when it is the fallback.
         */
        private static double number(org.bukkit.configuration.file.FileConfiguration c, String key, double fallback, double min, double max) {
            double v = c.getDouble(key, fallback);
            // isFinite rejects NaN, which would otherwise pass both comparisons, and the
            // infinities.
            if (!Double.isFinite(v) || v < min || v > max) {
                throw new IllegalArgumentException(key + " must be " + min + ".." + max);
            }
            return v;
        }
    }

    private ColdModel() {
    }

    /**
     * Frost change per second for the given exposure.
     *
     * <p>Warm places melt fast, sheltered ones slowly. Outside, frost rises
     * at {@code intensity} per {@code minutesToFreeze}, faster at night, in
     * storms and when wet, slower per worn leather piece; if nothing is
     * gained it melts at the sheltered rate.
     */
    public static double perSecond(
            Exposure exposure, Settings s,
            double intensity, boolean night, boolean storm, boolean wet, int leather
    ) {
        return switch (exposure) {
            // At 0.125 per second, a full level melts away in 8 seconds.
            case WARM -> -0.125;
            // At this rate, a full level takes 60 seconds to melt.
            case SHELTERED -> -1.0 / 60.0;
            case OUTSIDE -> {
                // Example: intensity 1 with minutesToFreeze 3 gives 1/180 ≈ 0.0056 per second,
                // which rises to about 0.0083 at night and halves to about 0.0042 with two leather
                // pieces.
                double gain = intensity / (s.minutesToFreeze() * 60.0);
                if (night) {
                    gain *= 1.5;
                }
                if (storm) {
                    gain *= 1.3;
                }
                if (wet) {
                    gain *= 2.0;
                }
                // Each leather piece removes a quarter of the gain, and four pieces zero it, which
                // sends the column into the melt branch below. A non-positive intensity does the
                // same.
                gain *= Math.max(0, 1 - 0.25 * Math.clamp(leather, 0, 4));
                // no gain outside: melt at the sheltered rate
                yield gain > 0 ? gain : -1.0 / 60.0;
            }
        };
    }

    /**
     * Worn leather pieces plus one for a hand warmer, capped at 4.
     */
    public static int protection(int leather, boolean handWarmer) {
        // Example: 4 leather pieces plus a warmer still give 4, and -2 pieces plus a warmer give
        // 0.
        return Math.clamp(leather + (handWarmer ? 1 : 0), 0, 4);
    }

    /**
     * One update: rate times elapsed seconds, clamped to
     * {@code 0..1}.
     */
    public static double step(double level, double perSecond, double seconds) {
        // Example: level 0.95 rising at 1/60 per second for 5 seconds would reach about 1.03, so
        // it is clamped to 1.0.
        return Math.clamp(level + perSecond * seconds, 0.0, 1.0);
    }

    /**
     * Freeze ticks to show for a level.
     *
     * <p>With damage on, a full level maps to {@link #FULLY_FROZEN}; without
     * it the level is scaled by {@code maxFrost} and kept one tick below
     * fully frozen.
     */
    public static int freezeTicks(double level, Settings s) {
        // Zero and negative levels give no freeze ticks in either mode.
        if (level <= 0) {
            return 0;
        }
        if (s.damage()) {
            // Example: level 0.5 gives 70 ticks.
            return (int) Math.round(level * FULLY_FROZEN);
        }
        // Example: level 0.5 with maxFrost 0.4 gives round(28.0) = 28. Even level 1 with maxFrost
        // 1 is held at 139, so this path never reaches FULLY_FROZEN.
        return (int) Math.min(FULLY_FROZEN - 1, Math.round(level * s.maxFrost() * FULLY_FROZEN));
    }

    /**
     * True for blocks that warm a player nearby; campfires and furnaces
     * only while lit.
     */
    public static boolean warms(org.bukkit.Material material, boolean lit) {
        return switch (material) {
            case FIRE, SOUL_FIRE, LAVA, MAGMA_BLOCK -> true;
            // These blocks warm only when the caller passes lit as true.
            case CAMPFIRE, SOUL_CAMPFIRE, FURNACE, SMOKER, BLAST_FURNACE -> lit;
            default -> false;
        };
    }

    /** Stews and soups that warm when eaten. */
    public static boolean warmFood(org.bukkit.Material material) {
        return switch (material) {
            case MUSHROOM_STEW, RABBIT_STEW, BEETROOT_SOUP, SUSPICIOUS_STEW -> true;
            default -> false;
        };
    }

    /**
     * Frost level after eating {@code food}: a warming stew lowers it by
     * {@code warmFood}, anything else leaves it unchanged.
     */
    public static double afterFood(double level, org.bukkit.Material food, Settings s) {
        // Example: level 0.3 after a stew with warmFood 0.5 drops to 0 rather than -0.2.
        return warmFood(food) ? Math.clamp(level - s.warmFood(), 0.0, 1.0) : level;
    }

    /**
     * True for world times 13000 .. 23000 (exclusive) within the day.
     */
    public static boolean night(long time) {
        // floorMod keeps negative times in 0..23999, so -1000 maps to 23000, which is not night,
        // while 13000 itself counts as night.
        long t = Math.floorMod(time, 24000L);
        return t >= 13000L && t < 23000L;
    }
}
