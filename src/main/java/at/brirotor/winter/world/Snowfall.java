/*
 * Spawns white dust particles above each eligible player on a fixed four-tick schedule. tick reads
 * the current Settings once and gathers chunk, roof, winter and spot facts through the world and
 * the Host. It hands these to the pure shows check, then step splits the per-second amount into
 * whole flakes per run, keeping the fractional rest per player in carry. Opt-outs come from player
 * prefs, an in-memory set and a per-player cache, and prefs are never asked again after their
 * first failure.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core._uiMethods.settings.PlayerPrefsInterface;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Per-player snowfall particles around the player's eyes.
 *
 * The decisions (fall rate, opt-out, visibility) are pure static functions;
 * [#tick] applies them and spawns white dust particles for each player.
 */
public final class Snowfall {

    /**
     * Scheduler period. amount [1..400] is flakes per second, spread over
     * five runs per second.
     */
    public static final int PERIOD_TICKS = 4;
    /**
     * 20 ticks per second over a 4-tick period gives 5 runs per second, so 200 flakes per second
     * means 40 per run.
     */
    private static final double RUNS_PER_SECOND = 20.0 / PERIOD_TICKS;

    public static final int MIN_AMOUNT = 1, MAX_AMOUNT = 400;
    public static final int MIN_RADIUS = 4, MAX_RADIUS = 24;
    public static final int MIN_HEIGHT = 3, MAX_HEIGHT = 16;
    /** Flake size range. */
    public static final double MIN_SIZE = 0.5, MAX_SIZE = 2.0;

    private static final String PREF = "snowfall";

    /** Snowfall configuration, read from the "snowfall" section. */
    public record Settings(boolean enabled, int amount, int radius, int height,
                    boolean onlyUnderSky, boolean onlyInWinter, double flakeSize) {

        /**
         * OFF is disabled, and its other values equal the defaults used by read.
         */
        public static final Settings OFF = new Settings(false, 200, 10, 8, true, true, 1.5);

        public static Settings read(ConfigurationSection config) {
            ConfigurationSection s = config == null ? null : config.getConfigurationSection("snowfall");
            // Without a section snowfall is off. Otherwise out-of-range numbers are clamped, so a
            // radius of 30 becomes 24.
            if (s == null) return OFF;
            return new Settings(
                    s.getBoolean("enabled", false),
                    clamp(s.getInt("amount", 200), MIN_AMOUNT, MAX_AMOUNT),
                    clamp(s.getInt("radius", 10), MIN_RADIUS, MAX_RADIUS),
                    clamp(s.getInt("height", 8), MIN_HEIGHT, MAX_HEIGHT),
                    s.getBoolean("only-under-sky", true),
                    s.getBoolean("only-in-winter", true),
                    clampSize(s.getDouble("flake-size", 1.5)));
        }
    }

    static double clampSize(double size) {
        // NaN and infinities give 1.0, while finite values are held to 0.5..2.0, so 3.0 becomes
        // 2.0.
        return Double.isFinite(size) ? Math.max(MIN_SIZE, Math.min(MAX_SIZE, size)) : 1.0;
    }

    /** Clamps to the range instead of rejecting the value. */
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Flakes to spawn in one run, and the fractional remainder carried to the next run. */
    public record Step(int flakes, double carry) {}

    /** World state the snowfall depends on. */
    public interface Host {
        /** Whether this world is handled at all. */
        boolean managed(World world);

        /** Whether it is currently winter in this world. */
        boolean winterActive(World world);

        /** Whether the point lies inside the snow spots. */
        boolean insideSpots(UUID world, double x, double z);
    }

    private final Plugin plugin;
    private final Host host;
    private final PlayerPrefsInterface prefs;

    /**
     * Volatile so that a configure call is seen by the next tick. tick copies it once, so a single
     * run never mixes two configurations.
     */
    private volatile Settings settings = Settings.OFF;
    /**
     * Holds each player's leftover fractional flakes, between 0 and 1 after every step.
     */
    private final Map<UUID, Double> carry = new ConcurrentHashMap<>();

    /** Cached opt-out per player. */
    private final Map<UUID, Boolean> optedOut = new ConcurrentHashMap<>();
    /** In-memory opt-outs, used in addition to the player prefs. */
    private final Set<UUID> memoryOff = ConcurrentHashMap.newKeySet();
    /** Set once the player prefs failed; they are not asked again afterwards. */
    private volatile boolean prefsBroken;

    public Snowfall(Plugin plugin, Host host, PlayerPrefsInterface prefs) {
        this.plugin = plugin;
        this.host = host;
        this.prefs = prefs;
    }

    public void configure(Settings next) {
        settings = next;
        // Disabling drops the accumulated remainders.
        if (!next.enabled()) carry.clear();
    }

    public Settings settings() {
        return settings;
    }

    /**
     * Whether the player has switched snowfall off. Read from the player
     * prefs (default: on) and cached; the in-memory opt-out takes precedence.
     */
    public boolean optedOut(Player player) {
        UUID id = player.getUniqueId();
        Boolean hit = optedOut.get(id);
        // Once cached, the answer is reused without consulting memoryOff or the prefs until forget
        // clears it or toggle overwrites it.
        if (hit != null) return hit;
        boolean off = memoryOff.contains(id);
        // An in-memory opt-out skips the prefs lookup. A prefs failure leaves the player shown
        // unless memoryOff holds them.
        if (!off && !prefsBroken) try {
            off = !prefs.bool(plugin, player, PREF, true);
        } catch (RuntimeException missing) {
            prefsBroken = true;
        }
        optedOut.put(id, off);
        return off;
    }

    /**
     * Flips the player's setting and stores it. Returns the new state
     * (true = snowfall shown).
     */
    public boolean toggle(Player player) {
        // The old opt-out value equals the new shown value: a player who had opted out (true) is
        // now shown, and true is returned.
        boolean nowOn = optedOut(player);
        UUID id = player.getUniqueId();
        optedOut.put(id, !nowOn);
        // The in-memory set mirrors the new state, so it still applies if prefs break or the cache
        // is later forgotten.
        if (nowOn) memoryOff.remove(id); else memoryOff.add(id);
        if (!prefsBroken) try {
            // Stores true when snowfall is now shown, matching the default of true read in
            // optedOut.
            prefs.setBool(plugin, player, PREF, nowOn);
        } catch (RuntimeException missing) {
            prefsBroken = true;
        }
        return nowOn;
    }

    /** Drops the cached state of a player. */
    public void forget(UUID id) {
        // memoryOff is left untouched, so an in-memory opt-out outlives forget.
        carry.remove(id);
        optedOut.remove(id);
    }

    /** One run: spawns snowfall for every given player it is shown to. */
    public void tick(Iterable<? extends Player> players) {
        Settings s = settings;
        if (!s.enabled()) return;
        for (Player player : players) {
            if (!player.isOnline() || player.isDead()) continue;
            World world = player.getWorld();
            if (!host.managed(world)) continue;
            Location at = player.getLocation();
            // Chunk coordinates are the block coordinates shifted right by 4.
            boolean loaded = world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4);
            // The highest block is queried only when the sky rule is on and the chunk is loaded.
            // Otherwise roofed stays false, and an unloaded chunk is refused later in shows.
            boolean roofed = s.onlyUnderSky() && loaded
                    && roofed(world.getHighestBlockYAt(at.getBlockX(), at.getBlockZ()), at.getBlockY());
            boolean winter = !s.onlyInWinter() || host.winterActive(world);
            boolean spots = host.insideSpots(world.getUID(), at.getX(), at.getZ());
            if (!shows(true, optedOut(player), loaded, s.onlyUnderSky(), roofed,
                    s.onlyInWinter(), winter, spots)) continue;

            // Example with amount 7: 7 / 5 = 1.4 gives 1 flake and carry 0.4, the next run's 1.8
            // gives 1 and 0.8, and the third run's 2.2 gives 2 and 0.2.
            Step step = step(s.amount(), carry.getOrDefault(player.getUniqueId(), 0.0));
            carry.put(player.getUniqueId(), step.carry());
            // carry is stored before this check, so the remainder keeps building even when a run
            // spawns nothing. With amount 1, only every fifth run spawns a flake.
            if (step.flakes() <= 0) continue;

            // Particles are spread around a point above the eyes.
            Location eye = player.getEyeLocation();
            // The cloud is centred height / 3 above the eyes, with spreads of radius / 2.5
            // sideways and height / 3 vertically. Radius 10 and height 9 give 4 and 3 blocks, and
            // the trailing 0.0 is the speed.
            player.spawnParticle(Particle.DUST,
                    eye.getX(), eye.getY() + s.height() / 3.0, eye.getZ(),
                    step.flakes(), s.radius() / 2.5, s.height() / 3.0, s.radius() / 2.5,
                    0.0, new Particle.DustOptions(Color.WHITE, (float) s.flakeSize()));
        }
    }

    /**
     * Flakes for one run: the per-second amount divided over the runs plus
     * the previous remainder (clamped to 0..1).
     */
    public static Step step(int amountPerSecond, double carry) {
        // A non-finite or out-of-range carry is forced into 0..1, so a bad remainder can add at
        // most one flake.
        double previous = Double.isFinite(carry) ? Math.max(0, Math.min(1, carry)) : 0;
        double total = clamp(amountPerSecond, MIN_AMOUNT, MAX_AMOUNT) / RUNS_PER_SECOND + previous;
        // The tiny addition makes a sum that lands just short of a whole number through floating
        // rounding count as that number.
        int flakes = (int) Math.floor(total + 1e-9);
        // Taking the max with 0 keeps the carry from going slightly negative after that addition.
        return new Step(flakes, Math.max(0, total - flakes));
    }

    /** Converts a slider value to an amount per second; below 0.5 means 0. */
    public static int sliderAmount(double value) {
        // Example: 0.4 gives 0, 0.6 rounds to 1, and 450 is capped at 400.
        if (!Double.isFinite(value) || value < 0.5) return 0;
        return clamp((int) Math.round(value), MIN_AMOUNT, MAX_AMOUNT);
    }

    /** A roof is assumed when the highest block lies more than one block above the feet. */
    public static boolean roofed(int highestBlockY, int feetBlockY) {
        // Example: with feet at 64, a highest block at 65 is not a roof, but one at 66 is.
        return highestBlockY > feetBlockY + 1;
    }

    /** Whether snowfall is shown to a player, given all conditions. */
    public static boolean shows(boolean enabled, boolean playerOptedOut, boolean chunkLoaded,
                                boolean onlyUnderSky, boolean roofed, boolean onlyInWinter,
                                boolean winterActive, boolean insideSpots) {
        // The checks run in a fixed order, and the spot result decides only when every earlier
        // condition passes.
        if (!enabled || playerOptedOut || !chunkLoaded) return false;
        if (onlyUnderSky && roofed) return false;
        if (onlyInWinter && !winterActive) return false;
        return insideSpots;
    }
}
