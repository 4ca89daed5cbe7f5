/*
 * Turns the plugin's config into an immutable snapshot of on/off switches and keeps the
 * data-folder config.yml in step with the bundled one. Feature switches are held in an EnumSet and
 * older, path-named switches in an unmodifiable map; read fills both from a ConfigurationSection,
 * while DEFAULTS, with and without build them from the declared defaults alone. Lookups go through
 * on(Feature), on(String) or onPath, which tries feature paths first and then falls back to the
 * older map. addMissing(Plugin) loads the bundled config, and merge then checks the halo switch on
 * the loaded file, copies in absent feature and ADDED_KEYS entries, and saves only after a
 * timestamped backup exists.
 */
package at.brirotor.winter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's master switches, read from the config. A switch missing from
 * the config file counts as its default.
 */
public final class WinterSwitches {

    /**
     * The feature switches, each with its config key and the value a missing
     * key counts as.
     */
    public enum Feature {

        /**
         * Off when the key is missing, like BUILD_HALO; every constant built with only a path
         * counts as on.
         */
        HUB_MODE("hub-mode.enabled", false),

        SNOW("snow.enabled"),

        SPRING_THAW("snow.spring-thaw.enabled"),

        DRIFTS("snow.drifts.enabled"),

        SOFT_EDGES("snow.soft-edges.enabled"),

        WIND_BLOWN("snow.wind-blown.enabled"),

        SPOTS("season-spots.enabled"),

        HOLIDAYS("holidays.enabled"),

        COUNTDOWN("holidays.countdown.enabled"),

        HOT_MEALS("cold.hot-meals.enabled"),

        WARM_HANDS("cold.warm-hands.enabled"),

        DUELS("snowball-fight.duels.enabled"),

        HIT_CHILL("snowball-fight.hit-chill.enabled"),

        SLED_RUNS("sledding.runs.enabled"),

        ADMIN_MENU("admin-menu.enabled"),

        DATE_TOOLS("date-tools.enabled"),

        WORLD_EVENTS("world-events.enabled"),

        TUTORIAL("tutorial.enabled"),

        RANKINGS("rankings.enabled"),

        /**
         * Off by default; candidateHaloOff inspects exactly this path when merging.
         */
        BUILD_HALO("build-mode.halo.enabled", false),

        UNDER_BLOCKS("build-mode.under-blocks.enabled"),

        BLIZZARD_ZONES("blizzard-zones.enabled");

        private final String path;
        private final boolean byDefault;

        /**
         * A switch declared with only its path counts as on when its key is missing.
         */
        Feature(String path) {
            this(path, true);
        }

        Feature(String path, boolean byDefault) {
            this.path = path;
            this.byDefault = byDefault;
        }

        /**
         * @return the config key of this switch
         */
        public String path() { return path; }

        /**
         * @return whether a missing key counts as on
         */
        public boolean byDefault() { return byDefault; }
    }

    /** Further switch paths, listed by {@link #allPaths()}. */
    public static final List<String> DECLARED = List.of(
            "snow.cover-leaves",
            "snow.cover-small-plants",
            "snow.remove-tall-plants",
            "snow.ramps",
            "snow.cover-stairs-and-slabs",
            "protection.protect-core-regions",
            "weather.packet-snow",
            "weather.warm-biome-particles",
            "holidays.advent",
            "holidays.christmas",
            "holidays.new-year",
            "holidays.fireworks",
            "cold.damage",
            "cold.breath",
            "cold.warnings",
            "advent-calendar.catch-up",
            "advent-calendar.join-reminder",
            "storms.darkness");

    /** The older switches, asked for by path through {@link #on(String)}. */
    public static final List<String> OLDER = List.of(
            "frost.enabled", "weather.enabled", "spawns.enabled", "cold.enabled",
            "cold.reserve.enabled", "advent-calendar.enabled", "snowball-fight.enabled",
            "community-missions.enabled", "lamps.enabled", "seasons.enabled",
            "storms.enabled", "sledding.enabled", "build-mode.enabled", "snowfall.enabled");

    /** Older switches whose missing key counts as off. */
    private static final Set<String> OLDER_OFF_BY_DEFAULT = Set.of("seasons.enabled", "snowfall.enabled");

    /** Every switch at its default. */
    public static final WinterSwitches DEFAULTS = new WinterSwitches(featureDefaults(), olderDefaults());

    /**
     * Features absent from this set count as off; the older map holds exactly the OLDER paths,
     * which on(String) relies on to reject any other path.
     */
    private final Set<Feature> on;
    private final Map<String, Boolean> older;

    private WinterSwitches(Set<Feature> on, Map<String, Boolean> older) {
        this.on = on;
        this.older = older;
    }

    /**
     * Builds a fresh mutable set on every call so with and without can edit it without touching
     * DEFAULTS.
     */
    private static EnumSet<Feature> featureDefaults() {
        EnumSet<Feature> on = EnumSet.noneOf(Feature.class);
        for (Feature feature : Feature.values()) {
            if (feature.byDefault) {
                on.add(feature);
            }
        }
        return on;
    }

    /**
     * Example: "frost.enabled" maps to true and "seasons.enabled" to false; Map.copyOf makes the
     * result unmodifiable.
     */
    private static Map<String, Boolean> olderDefaults() {
        Map<String, Boolean> values = new HashMap<String, Boolean>();
        for (String path : OLDER) {
            values.put(path, !OLDER_OFF_BY_DEFAULT.contains(path));
        }
        return Map.copyOf(values);
    }

    /**
     * Reads every feature and older switch, a missing key takes its default.
     *
     * @param config the config section to read
     * @return the switches as the config sets them
     */
    public static WinterSwitches read(ConfigurationSection config) {
        EnumSet<Feature> on = EnumSet.noneOf(Feature.class);
        for (Feature feature : Feature.values()) {
            // getBoolean with a default yields byDefault for a missing key or a value that is not
            // a boolean, so SNOW counts as on and HUB_MODE as off.
            if (config.getBoolean(feature.path, feature.byDefault)) {
                on.add(feature);
            }
        }
        Map<String, Boolean> older = new HashMap<String, Boolean>();
        for (String path : OLDER) {
            // The same default rule as olderDefaults, so an empty section reads as equal to
            // DEFAULTS.
            older.put(path, config.getBoolean(path, !OLDER_OFF_BY_DEFAULT.contains(path)));
        }
        return new WinterSwitches(on, Map.copyOf(older));
    }

    /**
     * The defaults with the named features switched off.
     *
     * @param off the features that count as switched off
     * @return the switches, the rest at their defaults
     */
    public static WinterSwitches without(Feature... off) {
        // Example: without(SNOW) keeps every default but SNOW; naming a feature that is already
        // off, such as HUB_MODE, changes nothing.
        EnumSet<Feature> on = featureDefaults();
        for (Feature feature : off) {
            on.remove(feature);
        }
        return new WinterSwitches(on, olderDefaults());
    }

    /**
     * The defaults with the named features switched on.
     *
     * @param extra the features that count as switched on beside the defaults
     * @return the switches, the rest at their defaults
     */
    public static WinterSwitches with(Feature... extra) {
        EnumSet<Feature> on = featureDefaults();
        // Example: with(BUILD_HALO) gives the defaults plus the halo; naming a feature that is
        // already on adds nothing.
        on.addAll(List.of(extra));
        return new WinterSwitches(on, olderDefaults());
    }

    /**
     * @param feature the feature to ask about
     * @return whether it is on
     */
    public boolean on(Feature feature) { return on.contains(feature); }

    @Override
    public boolean equals(Object other) {
        // Compares effective values, so snapshots read from configs that differ only in missing
        // keys versus explicit defaults are equal.
        return other instanceof WinterSwitches that && on.equals(that.on) && older.equals(that.older);
    }

    @Override
    public int hashCode() { return 31 * on.hashCode() + older.hashCode(); }

    /**
     * @param path an older switch path
     * @return whether it is on
     * @throws IllegalArgumentException if the path is not an older switch
     */
    public boolean on(String path) {
        // Only OLDER paths are in the map; a feature path or a DECLARED path yields null here and
        // is rejected.
        Boolean value = older.get(path);
        if (value == null) throw new IllegalArgumentException("not a switch: " + path);
        return value;
    }

    /**
     * @param path a feature or older switch path as the config spells it
     * @return whether it is on
     * @throws IllegalArgumentException if the path is no switch
     */
    public boolean onPath(String path) {
        // Feature paths and OLDER paths never coincide, so checking features first only decides
        // which lookup answers.
        for (Feature feature : Feature.values()) {
            if (feature.path.equals(path)) return on(feature);
        }
        return on(path);
    }

    /**
     * @return whether the plugin lays snow
     */
    public boolean laysSnow() {
        return on(Feature.SNOW);
    }

    /**
     * @param forcedThaw whether a thaw is forced
     * @return whether snow may be touched, always true for a forced thaw
     */
    public boolean touchesSnow(boolean forcedThaw) {
        // A forced thaw may touch snow even with SNOW switched off.
        return forcedThaw || on(Feature.SNOW);
    }

    /**
     * @param forcedThaw whether a thaw is forced
     * @param phase the date's phase
     * @return whether the season melt is held back: no forced thaw, spring thaw off and the phase is THAW or OFF
     */
    public boolean holdsSeasonMelt(boolean forcedThaw, String phase) {
        // Example: no forced thaw, SPRING_THAW off and phase "THAW" gives true; any other phase,
        // including null, gives false because the equals calls are made on the literals.
        return !forcedThaw && !on(Feature.SPRING_THAW)
                && ("THAW".equals(phase) || "OFF".equals(phase));
    }

    /**
     * @return every feature path, then the older ones, then the declared ones
     */
    public static List<String> allPaths() {
        // Returns a new mutable list each call, with features in declaration order.
        List<String> all = new ArrayList<String>();
        for (Feature feature : Feature.values()) all.add(feature.path);
        all.addAll(OLDER);
        all.addAll(DECLARED);
        return all;
    }

    /**
     * @param path a switch path as the config spells it
     * @return the lang key of its description, without a trailing ".enabled" and with dots as dashes
     */
    public static String descriptionKey(String path) {
        // Example: "snow.spring-thaw.enabled" becomes "features.snow-spring-thaw"; "snow.ramps"
        // has no suffix and becomes "features.snow-ramps".
        String subject = path.endsWith(".enabled") ? path.substring(0, path.length() - ".enabled".length()) : path;
        return "features." + subject.replace('.', '-');
    }

    /**
     * @param path a switch path as the config spells it
     * @return the lang key of its label, mapped like {@link #descriptionKey(String)}
     */
    public static String labelKey(String path) {
        // Reuses the description mapping and swaps the prefix, so "snow.ramps" becomes
        // "switch-names.snow-ramps".
        return "switch-names." + descriptionKey(path).substring("features.".length());
    }

    /** Keys added to an existing config besides the feature switches. */
    public static final List<String> ADDED_KEYS = List.of(
            "hub-mode.keep",
            "snow.wind-blown.angle", "snow.wind-blown.wind-from",
            "snow.wind-blown.max-height", "snow.wind-blown.max-layers",
            "snow.wind-blown.leaves-block",
            "snow.cover", "snow.biome-depth",
            "build-mode.max-radius", "build-mode.after-minutes",
            "build-mode.max-areas", "build-mode.cooldown-seconds",
            "build-mode.clear-per-tick",
            "build-mode.halo.radius", "build-mode.halo.minutes", "build-mode.halo.max",
            "performance.max-millis-per-tick");

    /**
     * The comment the 1.28.0 test build wrote above build-mode.halo.enabled.
     */
    static final String CANDIDATE_HALO_COMMENT = "Without any click: a block a player places, "
            + "or a block he breaks near the surface, keeps a small circle around it free of "
            + "the plugin's snow and ice for a while, so new roofs, paths, walls and water "
            + "are not snowed over or frozen.";

    /**
     * Adds missing keys from the bundled config.yml to the one in the data folder.
     *
     * @param plugin the plugin owning the data folder
     * @return how many keys were added, plus one if the test build's halo was switched off
     */
    public static int addMissing(Plugin plugin) {
        // Only an existing file is merged; when there is none yet, nothing is created and 0 is
        // returned.
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.isFile()) return 0;
        YamlConfiguration defaults = new YamlConfiguration();
        // A missing bundled resource or unreadable bundled YAML returns 0 without logging and
        // without touching the file on disk.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return 0;
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException failure) {
            return 0;
        }
        // When reading the disk file, writing the backup or saving fails, a warning is logged and
        // 0 returned; read then treats any still-missing key as its default.
        try {
            Merge merge = merge(file, defaults);
            if (merge.added() > 0) {
                plugin.getLogger().info("Added " + merge.added() + " new key(s) to config.yml "
                        + "(a backup of the old file is next to it)");
            }
            if (merge.haloOff()) {
                plugin.getLogger().info("config.yml: build-mode.halo.enabled was still the "
                        + "untouched default of the 1.28.0 test build and is now false, the new "
                        + "default (set it to true or use /vadmin features to get the circle back)");
            }
            // Example: three keys added and the halo switched off gives 4.
            return merge.added() + (merge.haloOff() ? 1 : 0);
        } catch (IOException | InvalidConfigurationException failure) {
            plugin.getLogger().warning("config.yml was left as it is, new keys use their defaults: "
                    + failure.getMessage());
            return 0;
        }
    }

    /**
     * @param added the keys written into the file
     * @param haloOff whether the test build's halo was switched off
     */
    record Merge(int added, boolean haloOff) { }

    /**
     * @param file the config file on disk
     * @param defaults the bundled config
     * @return how many keys were added, plus one if the test build's halo was switched off
     * @throws IOException when the file cannot be read or its backup cannot be written
     * @throws InvalidConfigurationException when the file is broken YAML
     */
    static int addMissing(File file, YamlConfiguration defaults) throws IOException, InvalidConfigurationException {
        // Counts the same way as addMissing(Plugin) but logs nothing and lets both exceptions
        // reach the caller.
        Merge merge = merge(file, defaults);
        return merge.added() + (merge.haloOff() ? 1 : 0);
    }

    static Merge merge(File file, YamlConfiguration defaults) throws IOException, InvalidConfigurationException {
        YamlConfiguration disk = new YamlConfiguration();
        disk.load(file);
        // Runs on the file as loaded and before any key is added, so a halo key copied in from the
        // bundled config during this merge is never switched off here.
        boolean haloOff = candidateHaloOff(disk, defaults);
        int added = 0;
        // A feature whose key the file already holds is skipped by add, so this counts only keys
        // that were really written.
        for (Feature feature : Feature.values()) {
            if (add(disk, defaults, feature.path)) added++;
        }
        for (String path : ADDED_KEYS) {
            if (add(disk, defaults, path)) added++;
        }
        // Nothing changed: leave the file alone and write no backup
        if (added == 0 && !haloOff) return new Merge(0, false);
        // The stamp has second resolution, and REPLACE_EXISTING means two merges within the same
        // second keep only the later backup.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
        // The copy comes before the save, so the backup holds the old content, and a failed copy
        // stops the save from running.
        Files.copy(file.toPath(), file.toPath().resolveSibling(file.getName() + ".bak-" + stamp),
                StandardCopyOption.REPLACE_EXISTING);
        disk.save(file);
        return new Merge(added, haloOff);
    }

    /**
     * Switches the halo off if it is still on with the test build's untouched
     * values and comment, and takes over the bundled comment.
     *
     * @param disk the config on disk
     * @param defaults the bundled config
     * @return whether the halo was switched off
     */
    static boolean candidateHaloOff(YamlConfiguration disk, YamlConfiguration defaults) {
        String path = Feature.BUILD_HALO.path;
        // All three values must match exactly; the -1 defaults make a missing or differing key
        // fail the check, and isBoolean rejects a non-boolean halo value.
        if (!disk.isBoolean(path) || !disk.getBoolean(path)
                || disk.getInt("build-mode.halo.radius", -1) != 6
                || disk.getDouble("build-mode.halo.minutes", -1) != 30.0
                || disk.getInt("build-mode.halo.max", -1) != 4096) {
            return false;
        }
        // The comparison uses the normalised text from comment, so different line wrapping still
        // matches but any changed word keeps the halo on.
        if (!CANDIDATE_HALO_COMMENT.equals(comment(disk.getComments(path)))) return false;
        disk.set(path, false);
        // The bundled comment replaces the old one only when it exists; otherwise the old comment
        // stays above the now-false key.
        if (!defaults.getComments(path).isEmpty()) {
            disk.setComments(path, defaults.getComments(path));
        }
        return true;
    }

    /**
     * @param lines the comment lines of one key
     * @return the non-blank lines, trimmed and joined by a space
     */
    private static String comment(List<String> lines) {
        // Example: the lines "", " Without any click:" and "a block" give "Without any click: a
        // block"; an empty list gives an empty string.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            if (!text.isEmpty()) text.append(' ');
            text.append(line.trim());
        }
        return text.toString();
    }

    /**
     * Copies one key with its comments from the defaults into the file, creating missing parent sections.
     *
     * @param disk the config that gets written
     * @param defaults the bundled config
     * @param path the full dotted key
     * @return true when the key was written; a parent that is a plain value blocks the key
     */
    private static boolean add(YamlConfiguration disk, YamlConfiguration defaults, String path) {
        // Passing true to contains ignores any defaults attached to the config, so only keys
        // really in the file count; an existing key is never overwritten and a key the bundled
        // config lacks is skipped.
        if (disk.contains(path, true) || !defaults.contains(path, true)) return false;
        List<String> created = new ArrayList<String>();
        // Visits each dot in turn; for "snow.wind-blown.angle" the parents are "snow" and
        // "snow.wind-blown", and the loop stops when indexOf returns -1.
        for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
            String parent = path.substring(0, dot);
            if (!disk.contains(parent, true)) {
                created.add(parent);
            } else if (!disk.isConfigurationSection(parent)) {
                // A parent holding a plain value, such as a boolean at "snow", stops the add so
                // that value is kept rather than replaced by a section.
                return false;
            }
        }
        // Setting the full dotted path creates the missing parent sections that were recorded
        // above.
        disk.set(path, defaults.get(path));
        created.add(path);
        // Comments are copied only for the parents created here and for the key itself, so parents
        // that already existed keep their own comments.
        for (String key : created) {
            if (!defaults.getComments(key).isEmpty()) disk.setComments(key, defaults.getComments(key));
            if (!defaults.getInlineComments(key).isEmpty()) {
                disk.setInlineComments(key, defaults.getInlineComments(key));
            }
        }
        return true;
    }

    /** Lang key of the notice a command prints when its feature is switched off. */
    public static final String OFF_MESSAGE = "feature-off";

    /** Lang key of the notice that a feature needs another one. */
    public static final String NEEDS_MESSAGE = "feature-needs";
}
