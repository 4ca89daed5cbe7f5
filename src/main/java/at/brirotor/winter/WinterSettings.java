package at.brirotor.winter;

import at.brirotor.winter.season.SeasonCalendar;
import at.brirotor.winter.world.SnowCover;
import at.brirotor.winter.world.WindRay;

import java.time.MonthDay;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Immutable configuration read from the plugin config. */
public record WinterSettings(
    Set<String> worlds, ZoneId zone, SeasonCalendar calendar,
    int layers, boolean treeSnow, boolean vegetationSnow, double driftStrength,
    int transitionBlocks, Set<String> excludedBiomes, Set<Material> clearMaterials,
    Terrain terrain, WindBlown windBlown,
    boolean frost, int oceanRadius, int inlandRadius, int searchBudget,
    Set<Material> shores,
    boolean protectRegions, String regionFlag,
    int period, int columns, int changes, int maxTracked,
    double maxMillis,
    boolean weather, double snowChance, int weatherSeconds,
    boolean particles, boolean packetSnow,
    boolean spawns, double skeleton, double spider, double creeper,
    boolean advent, boolean christmas, boolean newYear, MonthDay christmasStart, MonthDay christmasEnd, boolean fireworks,
    Material reward, int rewardAmount
) {
    /**
     * Reads and range-checks every setting; any bad value throws, so a config loads either whole
     * or not at all.
     */
    public static WinterSettings read(FileConfiguration config) {
        // The reward is resolved first because its max stack size bounds holidays.reward-amount
        // below. The name must match a Material constant exactly or valueOf throws.
        Material reward = Material.valueOf(config.getString("holidays.reward-material", "COOKIE"));
        if (!reward.isItem() || reward.isAir()) {
            throw new IllegalArgumentException("Reward must be an item");
        }
        // Arguments are positional and must follow the record component order; swapping two ints
        // or two booleans still compiles.
        return new WinterSettings(
            Set.copyOf(config.getStringList("worlds")),
            ZoneId.of(config.getString("timezone", "Europe/Vienna")),
            new SeasonCalendar(
                date(config, "calendar.start"), date(config, "calendar.peak"),
                date(config, "calendar.thaw"), date(config, "calendar.end")),
            integer(config, "snow.max-layers", 1, 64),
            config.getBoolean("snow.cover-leaves", true),
            config.getBoolean("snow.cover-small-plants", true),
            optionalNumber(config, "snow.drift-strength", 0.45, 0.0, 1.0),
            optionalInteger(config, "snow.transition-blocks", 4, 0, 12),
            biomeKeys(config, "snow.excluded-biomes"),
            materials(config, "snow.clear-materials"),
            new Terrain(
                SnowCover.Mode.parse(config.getString("snow.cover", "smooth")),
                config.getBoolean("snow.ramps", true),
                config.getBoolean("snow.remove-tall-plants", true),
                config.getBoolean("snow.cover-stairs-and-slabs", false),
                biomeTable(config, "snow.biome-depth")),
            new WindBlown(
                new WindRay.Wind(
                    optionalNumber(config, "snow.wind-blown.angle", 30.0, 0.0, 60.0),
                    optionalNumber(config, "snow.wind-blown.wind-from", 270.0, 0.0, 360.0),
                    optionalInteger(config, "snow.wind-blown.max-height", 12, 1, 24)),
                optionalInteger(config, "snow.wind-blown.max-layers", 4, 1, 8),
                config.getBoolean("snow.wind-blown.leaves-block", true)),
            config.getBoolean("frost.enabled"),
            integer(config, "frost.ocean-radius", 0, 128),
            integer(config, "frost.inland-radius", 0, 128),
            integer(config, "frost.search-budget", 1, 65536),
            materials(config, "frost.shore-materials"),
            config.getBoolean("protection.protect-core-regions"),
            config.getString("protection.region-flag", "winter"),
            integer(config, "performance.period-ticks", 1, 1200),
            integer(config, "performance.columns-per-cycle", 1, 8192),
            integer(config, "performance.changes-per-cycle", 1, 512),
            integer(config, "performance.max-tracked-blocks", 1, 1_000_000),
            optionalNumber(config, "performance.max-millis-per-tick", 1.0, 0.0, 50.0),
            config.getBoolean("weather.enabled"),
            number(config, "weather.snow-chance-at-peak", 0.0, 1.0),
            integer(config, "weather.interval-seconds", 10, 86400),
            config.getBoolean("weather.warm-biome-particles"),
            config.getBoolean("weather.packet-snow", true),
            config.getBoolean("spawns.enabled"),
            number(config, "spawns.skeleton-weight-at-peak", 0.0, 3.0),
            number(config, "spawns.spider-weight-at-peak", 0.0, 3.0),
            number(config, "spawns.creeper-weight-at-peak", 0.0, 3.0),
            config.getBoolean("holidays.advent"), config.getBoolean("holidays.christmas"),
            config.getBoolean("holidays.new-year"),
            date(config, "holidays.christmas-start"),
            date(config, "holidays.christmas-end"),
            config.getBoolean("holidays.fireworks"),
            reward, integer(config, "holidays.reward-amount", 1, reward.getMaxStackSize())
        );
    }

    /**
     * Terrain options newer than the first snow settings: the cover model, ramps against higher
     * ground, cutting tall plants, snow on bottom stairs and slabs, and each biome's share of
     * full depth for the smooth cover.
     */
    public record Terrain(
        SnowCover.Mode cover, boolean ramps, boolean removeTallPlants, boolean coverStairsAndSlabs,
        SnowCover.BiomeTable biomes
    ) {}

    /**
     * Wind-blown snow: the wind the shelter rays trace against (tilt from vertical and compass
     * direction it blows from, in degrees, and how many blocks a ray climbs), the most layers a
     * drift may put on one cell, and whether leaves stop the wind.
     */
    public record WindBlown(WindRay.Wind wind, int maxLayers, boolean leavesBlock) {
        public double from() { return wind.from(); }
        public double angle() { return wind.angle(); }
        public int maxHeight() { return wind.maxHeight(); }
    }

    /**
     * The counts that shipped before the time budget: period ticks, columns and changes per
     * cycle. A config still holding all three has not tuned them.
     */
    private static final int OLD_PERIOD = 20, OLD_COLUMNS = 64, OLD_CHANGES = 16;

    /**
     * Whether the terrain works to a time budget each tick (max-millis-per-tick above 0). Its
     * chunk rotations then settle; at 0 the counts alone limit the work, as they did before.
     */
    public boolean timed() {
        return maxMillis > 0;
    }

    /**
     * Whether period, columns and changes are still the old shipped counts, which timed mode
     * replaces with its ceilings since the time budget is the real limit; counts an operator
     * chose (the admin menu's speed slider writes changes) are kept and only scaled.
     */
    public boolean oldDefaultCounts() {
        return period == OLD_PERIOD && columns == OLD_COLUMNS && changes == OLD_CHANGES;
    }

    /**
     * The one form biome names are compared in: trimmed, lower case and namespaced, so "DESERT",
     * "desert" and "minecraft:desert" all become "minecraft:desert", while another namespace stays
     * as written.
     */
    public static String biomeKey(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        return key.indexOf(':') < 0 ? "minecraft:" + key : key;
    }

    /**
     * Only worlds with the normal environment qualify, so a listed nether or end world is still
     * excluded. Names match case-sensitively.
     */
    public boolean includes(World world) {
        return world.getEnvironment() == World.Environment.NORMAL
            && worlds.contains(world.getName());
    }

    /**
     * MonthDay.parse expects "--MM-DD", so the config holds "MM-DD", e.g. "12-24". A missing key
     * becomes "--null" and fails to parse.
     */
    private static MonthDay date(FileConfiguration c, String key) {
        return MonthDay.parse("--" + c.getString(key));
    }
    private static Set<String> biomeKeys(FileConfiguration c, String key) {
        // Read in the same form BiomeKeys gives a world's biome, so the names match.
        return c.getStringList(key).stream().map(WinterSettings::biomeKey).collect(Collectors.toUnmodifiableSet());
    }
    private static SnowCover.BiomeTable biomeTable(FileConfiguration c, String key) {
        // Keys may carry a namespace; the table is asked with bare biome paths, so it is dropped.
        // BiomeTable itself refuses shares outside 0..1.
        ConfigurationSection section = c.getConfigurationSection(key);
        if (section == null) return SnowCover.BiomeTable.DEFAULT;
        Map<String, Double> shares = new LinkedHashMap<>();
        for (String biome : section.getKeys(false)) {
            if (!(section.get(biome) instanceof Number share)) throw new IllegalArgumentException(key + "." + biome + " must be 0..1");
            shares.put(biome.substring(biome.indexOf(':') + 1), share.doubleValue());
        }
        return new SnowCover.BiomeTable(shares);
    }
    private static Set<Material> materials(FileConfiguration c, String key) {
        // Each entry must be an exact Material constant name or valueOf throws; duplicates
        // collapse and the set is read-only.
        return c.getStringList(key).stream().map(Material::valueOf).collect(Collectors.toUnmodifiableSet());
    }
    private static int integer(FileConfiguration c, String key, int min, int max) {
        // A missing key reads as 0, so any key whose minimum is above 0 is effectively required.
        int value = c.getInt(key); if (value < min || value > max) throw new IllegalArgumentException(key + " must be " + min + ".." + max); return value;
    }
    private static int optionalInteger(FileConfiguration c, String key, int fallback, int min, int max) {
        int value = c.getInt(key, fallback); if (value < min || value > max) throw new IllegalArgumentException(key + " must be " + min + ".." + max); return value;
    }
    private static double optionalNumber(FileConfiguration c, String key, double fallback, double min, double max) {
        // The finiteness check is needed because NaN fails both comparisons and would otherwise
        // pass.
        double value = c.getDouble(key, fallback); if (!Double.isFinite(value) || value < min || value > max) throw new IllegalArgumentException(key + " must be " + min + ".." + max); return value;
    }
    private static double number(FileConfiguration c, String key, double min, double max) {
        double value = c.getDouble(key); if (!Double.isFinite(value) || value < min || value > max) throw new IllegalArgumentException(key + " must be " + min + ".." + max); return value;
    }
}
