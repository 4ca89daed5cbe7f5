package at.brirotor.winter;

import at.brirotor.winter.season.SeasonCalendar;

import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/** Immutable configuration read from the plugin config. */
public record WinterSettings(
    Set<String> worlds, ZoneId zone, SeasonCalendar calendar,
    int layers, boolean treeSnow, boolean vegetationSnow, double driftStrength,
    int transitionBlocks, Set<String> excludedBiomes, Set<Material> clearMaterials,
    boolean frost, int oceanRadius, int inlandRadius, int searchBudget,
    Set<Material> shores,
    boolean protectRegions, String regionFlag,
    int period, int columns, int changes, int maxTracked,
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
            Set.copyOf(config.getStringList("snow.excluded-biomes")),
            materials(config, "snow.clear-materials"),
            config.getBoolean("frost.enabled"),
            integer(config, "frost.ocean-radius", 0, 128),
            integer(config, "frost.inland-radius", 0, 128),
            integer(config, "frost.search-budget", 1, 65536),
            materials(config, "frost.shore-materials"),
            config.getBoolean("protection.protect-core-regions"),
            config.getString("protection.region-flag", "winter"),
            integer(config, "performance.period-ticks", 1, 1200),
            integer(config, "performance.columns-per-cycle", 1, 256),
            integer(config, "performance.changes-per-cycle", 1, 32),
            integer(config, "performance.max-tracked-blocks", 1, 1_000_000),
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
