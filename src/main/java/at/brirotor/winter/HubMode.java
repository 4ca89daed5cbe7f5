/*
 * Derives an effective configuration for hub mode. read takes the enabled flag and the kept
 * feature groups. apply copies the source YAML into a new object, turns optional feature groups
 * off unless kept, and lowers the tick budget, leaving the source object unchanged.
 */
package at.brirotor.winter;

import java.util.List;
import java.util.TreeSet;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** Derives the effective hub configuration without editing the operator's YAML. */
record HubMode(boolean enabled, List<String> keep) {
    static final List<String> OPTIONAL = List.of("build-mode", "cold",
        "community-missions", "frost", "lamps", "rankings", "season-spots", "seasons",
        "sledding", "snowball-fight", "spawns", "storms", "tutorial", "weather",
        "world-events");

    static HubMode read(FileConfiguration config) {
        // Names outside OPTIONAL are dropped and duplicates merge; the TreeSet also sorts them.
        var kept = new TreeSet<>(config.getStringList("hub-mode.keep"));
        kept.retainAll(OPTIONAL);
        return new HubMode(config.getBoolean("hub-mode.enabled"), List.copyOf(kept));
    }
    boolean allows(String group) { return !enabled || keep.contains(group); }
    FileConfiguration apply(FileConfiguration source) {
        // The source is returned as it stands only when both the record and the source have hub
        // mode off.
        if (!enabled && !source.getBoolean("hub-mode.enabled")) return source;
        var effective = new YamlConfiguration();
        if (source.getDefaults() != null) effective.setDefaults(source.getDefaults());
        for (String path : source.getKeys(true)) {
            if (source.isConfigurationSection(path)) effective.createSection(path);
            else effective.set(path, source.get(path));
        }
        effective.set("hub-mode.enabled", enabled);
        if (!enabled) return effective;
        effective.set("snowfall.enabled", true);
        // For a kept group only its ".enabled" path is forced true. With keep [spawns],
        // spawns.enabled becomes true while every storms path becomes false.
        for (String path : WinterSwitches.allPaths()) {
            String group = path.substring(0, path.indexOf('.'));
            if (!OPTIONAL.contains(group)) continue;
            if (!allows(group)) effective.set(path, false);
            else if (path.equals(group + ".enabled")) effective.set(path, true);
        }
        String key = "performance.max-millis-per-tick";
        // Only the default budget of 1.0, or an unset key, is halved to 0.5; any other value the
        // operator chose stays.
        if (source.getDouble(key, 1.0) == 1.0) effective.set(key, 0.5);
        return effective;
    }
}
