/*
 * Keeps blizzard zones, vertical cylinders in a world that each carry a Strength, in an id-sorted
 * map loaded from and rewritten to a YAML file. Key names the six conditions and gives each a
 * fixed ladder of values that step walks. Strength clamps every value into range and derives the
 * per-run effect amounts BlizzardEffects uses, and Zone answers point and column containment. put
 * and remove change the map, advance revision and rewrite the whole file, and at picks the
 * smallest containing zone.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The blizzard zones: persistent cylinders of storm conditions, edited by
 * admins and stored in a YAML file.
 *
 * <p>The condition names and step scales are fixed here and shared by the
 * stepping editor and the preset commands.
 */
public final class BlizzardZones {
    /** The region kind name for blizzard zones. */
    public static final String REGION_KIND = "winter-blizzard";

    public enum Key {
        /** Snowflakes per second around each player. */
        DENSITY("density", List.of(0, 25, 50, 100, 150, 200, 300, 400)),
        /** Steady wind: horizontal push, flakes slanting that way. */
        WIND("wind", List.of(0d, 0.1, 0.2, 0.35, 0.5, 0.75, 1d)),
        /** Visibility: heavy flake sheets in the eyes and darkness. */
        FOG("fog", List.of(0d, 0.1, 0.2, 0.35, 0.5, 0.75, 1d)),
        /** Cold damage in the open when on. */
        DAMAGE("damage", List.of(false, true)),
        /** Snow buildup amount handed to the terrain. */
        BUILDUP("buildup", List.of(0, 1, 2, 4, 8, 16, 32, 64)),
        /** Loudness of the wind howl. */
        SOUND("sound", List.of(0d, 0.1, 0.2, 0.35, 0.5, 0.75, 1d));

        private final String path;
        /**
         * Ladders hold Integer, Double or Boolean values and step matches with equals, so a value
         * of another boxed type, such as 50.0 on DENSITY, counts as off the ladder.
         */
        private final List<Object> steps;

        Key(String path, List<?> steps) {
            this.path = path;
            // List.copyOf makes the ladder unmodifiable, so steps() can hand it out directly.
            this.steps = List.copyOf(steps);
        }

        /** The condition's name in command syntax and the zone config. */
        public String path() {
            return path;
        }

        /** Its values on the stepped scale, in order. */
        public List<Object> steps() {
            return steps;
        }

        /** The condition called by that name, empty on unknown names. */
        public static Optional<Key> byPath(String raw) {
            // String.valueOf turns null into "null", which matches no path, so null gives empty;
            // matching ignores case and surrounding spaces.
            String wanted = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
            for (Key key : values()) {
                if (key.path.equals(wanted)) return Optional.of(key);
            }
            return Optional.empty();
        }

        /** Shifts a value one step, snapping offscale manual values to the ladder. */
        public Object step(Object value, int direction) {
            int index = steps.indexOf(value);
            if (index < 0) {
                // Off-ladder values step from the closest rung at or below them.
                double number = value instanceof Number n ? n.doubleValue()
                        : value instanceof Boolean b && b ? 1 : 0;
                // DENSITY at 120 starts from 100 at index 3, the last rung not above it, so +1
                // gives 150; values below the lowest rung start at index 0, and a Boolean on a
                // numeric ladder counts as 1 or 0.
                index = 0;
                for (int i = 0; i < steps.size(); i++) {
                    if (steps.get(i) instanceof Number step
                            && step.doubleValue() <= number) index = i;
                }
                // Stepping down from an off-ladder value lands on the rung below it, not one rung
                // further.
                if (direction < 0) return steps.get(index);
            }
            // floorMod wraps at both ends: DENSITY 400 stepping +1 gives 0, and 0 stepping -1
            // gives 400.
            return steps.get(Math.floorMod(index + direction, steps.size()));
        }
    }

    /**
     * The handful of values that make a zone.
     *
     * @param density snowflakes per second and player
     * @param wind steady sideways push, 0..1
     * @param fog visibility loss, 0..1
     * @param damage open-air cold damage on
     * @param buildup snow buildup amount
     * @param sound wind howl loudness, 0..1
     */
    public record Strength(int density, double wind, double fog, boolean damage,
                           int buildup, double sound) {
        /** Clamps every value to its valid range. */
        public Strength {
            // The ladder tops, 400 and 64, match these bounds; damage needs no clamp.
            density = Math.clamp(density, 0, 400);
            wind = clamp01(wind);
            fog = clamp01(fog);
            buildup = Math.clamp(buildup, 0, 64);
            sound = clamp01(sound);
        }

        /** A light blizzard. */
        public static final Strength LIGHT = new Strength(60, 0.2, 0.1, false, 2, 0.2);
        /** The default zone strength. */
        public static final Strength STRONG = new Strength(200, 0.5, 0.4, false, 8, 0.4);
        /** The whiteout, with cold damage on. */
        public static final Strength EXTREME = new Strength(400, 0.9, 0.8, true, 24, 0.7);

        /** Resolves a preset name to its strength, empty on unknown names. */
        public static Optional<Strength> preset(String raw) {
            // Case and surrounding spaces are ignored. Of the presets only EXTREME darkens
            // players, since darkens needs fog of at least 0.6 and STRONG has 0.4.
            return switch (String.valueOf(raw).trim().toLowerCase(Locale.ROOT)) {
                case "light" -> Optional.of(LIGHT);
                case "strong" -> Optional.of(STRONG);
                case "extreme" -> Optional.of(EXTREME);
                default -> Optional.empty();
            };
        }

        /** Reads one condition as a typed value. */
        public Object get(Key key) {
            return switch (key) {
                case DENSITY -> density;
                case WIND -> wind;
                case FOG -> fog;
                case DAMAGE -> damage;
                case BUILDUP -> buildup;
                case SOUND -> sound;
            };
        }

        /** Sets one condition, coercing and clamping through the record invariant. */
        public Strength with(Key key, Object value) {
            // Numbers are used as given and anything else is parsed from its trimmed lower-case
            // text; the constructor then clamps, so DENSITY "999" gives 400 and a BUILDUP of 2.7
            // truncates to 2.
            String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
            return switch (key) {
                case DENSITY -> new Strength(intOf(value, text), wind, fog, damage, buildup, sound);
                case WIND -> new Strength(density, doubleOf(value, text), fog, damage, buildup, sound);
                case FOG -> new Strength(density, wind, doubleOf(value, text), damage, buildup, sound);
                case DAMAGE -> new Strength(density, wind, fog, boolOf(value, text), buildup, sound);
                case BUILDUP -> new Strength(density, wind, fog, damage, intOf(value, text), sound);
                case SOUND -> new Strength(density, wind, fog, damage, buildup, doubleOf(value, text));
            };
        }

        /** The flakes to spawn per player in one effects run of `ticks` ticks. */
        public int flakesPerRun(int ticks) {
            // Converts flakes per second to flakes per run at 20 ticks a second: density 60 over
            // 10 ticks gives 30.
            return (int) Math.round(density * ticks / 20.0);
        }

        /** Horizontal velocity push per effects run for exposed players. */
        public double push() {
            // Linear in wind, reaching 0.06 per run at full wind.
            return 0.06 * wind;
        }

        /** Flakes in the eyes for camera-level snow, 0..120. */
        public int eyeFlakes() {
            // Linear in fog: 0.5 gives 60 and 1 gives 120.
            return (int) Math.round(120 * fog);
        }

        /** Whether the fog is heavy enough to briefly blind players. */
        public boolean darkens() {
            return fog >= 0.6;
        }

        /** The cold multiplier in this weather (more wind, worse). */
        public double coldFactor() {
            // Ranges from 1.5 with no wind to 3.5 at full wind; wind 0.5 gives 2.5.
            return 1.5 + 2.0 * wind;
        }

        private static double clamp01(double value) {
            // NaN and infinities collapse to 0 instead of reaching the effects.
            return Double.isFinite(value) ? Math.clamp(value, 0, 1) : 0;
        }

        private static int intOf(Object value, String text) {
            // Unparseable text throws NumberFormatException, an IllegalArgumentException subclass.
            return value instanceof Number number ? number.intValue() : Integer.parseInt(text);
        }

        private static double doubleOf(Object value, String text) {
            double number = value instanceof Number raw ? raw.doubleValue() : Double.parseDouble(text);
            // Catches non-finite Number inputs such as Double.NaN, which the constructor would
            // otherwise quietly turn into 0.
            if (!Double.isFinite(number)) throw new IllegalArgumentException(text);
            return number;
        }

        private static boolean boolOf(Object value, String text) {
            if (value instanceof Boolean flag) return flag;
            // Only these six words are accepted; anything else, including "1", throws.
            return switch (text) {
                case "true", "on", "yes" -> true;
                case "false", "off", "no" -> false;
                default -> throw new IllegalArgumentException(text);
            };
        }
    }

    /** A cylindrical column zone inside one world; records are immutable. */
    public record Zone(UUID world, int x, int z, int radius, int minY, int maxY,
                       Strength strength) {
        /** Whether a location sits inside the column's vertical span and circle. */
        public boolean contains(UUID worldId, double px, double py, double pz) {
            double dx = px - x;
            double dz = pz - z;
            // maxY + 1 includes the full height of the top block; squared distances avoid a square
            // root, and the double cast keeps radius * radius from overflowing int.
            return world.equals(worldId) && py >= minY && py <= maxY + 1
                    && dx * dx + dz * dz <= (double) radius * radius;
        }

        /** Whether a position is inside the column's circle, ignoring height. */
        public boolean containsColumn(UUID worldId, double px, double pz) {
            double dx = px - x;
            double dz = pz - z;
            return world.equals(worldId) && dx * dx + dz * dz <= (double) radius * radius;
        }

        /** A copy with new conditions. */
        public Zone with(Strength next) {
            return new Zone(world, x, z, radius, minY, maxY, next);
        }
    }

    private final Path file;
    private final AtomicFilesInterface files;
    /**
     * TreeMap keeps ids in alphabetical order, which zones() exposes and at uses to break radius
     * ties.
     */
    private final TreeMap<String, Zone> zones = new TreeMap<>();
    /**
     * Not persisted; starts at 0 on every load.
     */
    private long revision;

    /** Loads the zone file best-effort: one bad entry leaves the rest alive. */
    public BlizzardZones(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        // A missing file or a missing zones section leaves the store empty instead of failing.
        if (!Files.isRegularFile(file)) return;
        ConfigurationSection all =
                YamlConfiguration.loadConfiguration(file.toFile()).getConfigurationSection("zones");
        if (all == null) return;
        for (String id : all.getKeys(false)) {
            ConfigurationSection section = all.getConfigurationSection(id);
            if (section == null) continue;
            try {
                // Absent condition keys fall back to STRONG, except damage, which defaults to
                // false; the Strength constructor clamps whatever was read.
                Strength strength = new Strength(
                        section.getInt("density", Strength.STRONG.density()),
                        section.getDouble("wind", Strength.STRONG.wind()),
                        section.getDouble("fog", Strength.STRONG.fog()),
                        section.getBoolean("damage", false),
                        section.getInt("buildup", Strength.STRONG.buildup()),
                        section.getDouble("sound", Strength.STRONG.sound()));
                // A missing or malformed world id makes UUID.fromString throw
                // IllegalArgumentException, dropping only this entry; x and z default to 0, radius
                // is clamped to 4..2000, and height defaults to -64..320.
                zones.put(id, new Zone(UUID.fromString(section.getString("world", "")),
                        section.getInt("x"), section.getInt("z"),
                        Math.clamp(section.getInt("radius", 32), 4, 2000),
                        section.getInt("min-y", -64), section.getInt("max-y", 320),
                        strength));
            } catch (IllegalArgumentException ignored) {
                // skip invalid entries instead of failing the whole file
            }
        }
    }

    /** All zones, by id, alphabetically. */
    public SortedMap<String, Zone> zones() {
        // A read-only view of the live map, so later put or remove calls show through it.
        return Collections.unmodifiableSortedMap(zones);
    }

    /** A counter advancing with every add or removal, for cache invalidation. */
    public long revision() {
        return revision;
    }

    /** The zone the position is inside (smallest radius wins), if any. */
    public Optional<Map.Entry<String, Zone>> at(UUID world, double x, double y, double z) {
        Map.Entry<String, Zone> best = null;
        for (Map.Entry<String, Zone> entry : zones.entrySet()) {
            if (!entry.getValue().contains(world, x, y, z)) continue;
            // Strict less-than keeps the first match on equal radii, the alphabetically first id;
            // with zones of radius 50 and 20 both containing the point, the 20 wins.
            if (best == null || entry.getValue().radius() < best.getValue().radius()) best = entry;
        }
        return Optional.ofNullable(best);
    }

    /** Whether a zone covers the surface column of this location with any y. */
    public boolean coversColumn(UUID world, double x, double z) {
        for (Zone zone : zones.values()) {
            if (zone.containsColumn(world, x, z)) return true;
        }
        return false;
    }

    /** Whether a blizzard zone sits anywhere inside this world. */
    public boolean inWorld(UUID world) {
        for (Zone zone : zones.values()) {
            if (zone.world().equals(world)) return true;
        }
        return false;
    }

    /** Adds or replaces a zone and persists the file. */
    public void put(String id, Zone zone) throws IOException {
        zones.put(id, zone);
        // Revision advances before the write, so it also counts changes whose save threw.
        revision++;
        save();
    }

    /** Removes a zone and persists the file, reporting whether it existed. */
    public boolean remove(String id) throws IOException {
        // An unknown id returns false without touching revision or the file.
        if (zones.remove(id) == null) return false;
        revision++;
        save();
        return true;
    }

    /** Rewrites the zone file completely. */
    private void save() throws IOException {
        // A fresh configuration each time means removed zones disappear from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        zones.forEach((id, zone) -> {
            String prefix = "zones." + id + ".";
            yaml.set(prefix + "world", zone.world().toString());
            yaml.set(prefix + "x", zone.x());
            yaml.set(prefix + "z", zone.z());
            yaml.set(prefix + "radius", zone.radius());
            yaml.set(prefix + "min-y", zone.minY());
            yaml.set(prefix + "max-y", zone.maxY());
            // Conditions are written under their Key paths, the same names the constructor reads
            // back.
            for (Key key : Key.values()) yaml.set(prefix + key.path(), zone.strength().get(key));
        });
        // Creates the parent directory so the first save works before the folder exists.
        Files.createDirectories(file.getParent());
        files.write(file, yaml);
    }
}
