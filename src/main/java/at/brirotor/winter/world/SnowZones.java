/*
 * Keeps named circular spots with optional season overrides, loads them once in the constructor,
 * and rewrites the whole YAML file after each change. The placement queries allows, insideSpots
 * and spotAt scan the spots in name order. allows also consults the optional BuildAreas, and both
 * allows and insideSpots fall back to the optional ColumnCheck for columns outside every spot of a
 * world that has spots. projection turns the spots near a point into a bounded list of 4x4x4
 * cells, and revision counts changes and saves so callers can detect stale snapshots.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;

import at.brirotor.winter.season.SeasonRules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Named circular snow spots per world, persisted to a YAML file, each with
 * optional seasonal rule overrides.
 *
 * When limiting is on, snow is only allowed inside a world's spots (or where
 * the extra check covers the column); worlds without any spot stay
 * unrestricted. Columns that the build areas report as free never allow snow.
 */
public final class SnowZones {

    /** Additional eligibility check for columns outside every spot. */
    public interface ColumnCheck {
        boolean covers(UUID world, double x, double z);
    }

    public record Spot(UUID world, int x, int z, int radius) {
        /**
         * Squared distances are compared without a square root, and the double cast keeps radius *
         * radius from overflowing int. Example: a spot at (0, 0) with radius 5 contains (3, 4),
         * because 9 + 16 = 25 is not above 25, provided the world matches too.
         */
        boolean contains(UUID w, double px, double pz) {
            double dx = px - x, dz = pz - z;
            return world.equals(w) && dx * dx + dz * dz <= (double) radius * radius;
        }
    }

    private final Path file;
    private final AtomicFilesInterface files;
    /**
     * Tree maps keep iteration in name order, which fixes both the save order and the tie-breaking
     * in spotAt. The rules map uses the same names and only ever holds names present in spots.
     */
    private final TreeMap<String, Spot> spots = new TreeMap<>();
    private final TreeMap<String, SeasonRules.Rule> rules = new TreeMap<>();
    /**
     * Null means no extra coverage, so extraCovers returns false.
     */
    private ColumnCheck extra;
    /** Bumped on every change and save, so snapshots can tell they are outdated. */
    private long revision;

    /** Whether snow is restricted to the spots (default true). */
    private boolean onlyInside = true;

    /**
     * Null disables the free-column check in allows.
     */
    private BuildAreas areas;
    /** Upper bound on the cells returned by a projection. */
    public static final int MAX_CELLS = 4096;

    /** Width of the projection window in chunks. */
    public static final int WINDOW_CHUNKS = 4;
    /** Height of the projection window in cells. */
    public static final int LAYERS = 16;
    /** Edge length of a projection cell in blocks. */
    private static final int CELL_SIZE = 4;

    public SnowZones(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        // A missing file leaves the zone set empty, which means snow is not restricted anywhere.
        if (!Files.isRegularFile(file)) return;
        ConfigurationSection all = YamlConfiguration.loadConfiguration(file.toFile())
                .getConfigurationSection("spots");
        if (all == null) return;
        for (String name : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(name);
            if (s == null) continue;
            try {
                // A radius below 1 is raised to 1. A missing or malformed world id makes
                // UUID.fromString throw, and the catch below skips the spot together with its
                // season block.
                spots.put(name, new Spot(UUID.fromString(s.getString("world", "")),
                        s.getInt("x"), s.getInt("z"), Math.max(1, s.getInt("radius"))));
            } catch (IllegalArgumentException ignored) {
                // Spots with an unreadable world id are skipped.
                continue;
            }
            ConfigurationSection season = s.getConfigurationSection("season");
            if (season != null) {
                SeasonRules.Rule rule = SeasonRules.Rule.read(season.getValues(false));
                // Empty overrides are not stored, so rule(name) returns Rule.EMPTY for them, just
                // as for spots without a season section.
                if (!rule.isEmpty()) rules.put(name, rule);
            }
        }
    }

    /** true = snow only inside the spots, false = everywhere. */
    public void configure(boolean onlyInside) {
        this.onlyInside = onlyInside;
    }

    /**
     * Adds an eligibility check on top of the spots: a column outside every
     * spot of its world is still allowed if this check covers it.
     */
    public void extra(ColumnCheck extra) {
        this.extra = extra;
    }

    private boolean extraCovers(UUID world, double x, double z) {
        return extra != null && extra.covers(world, x, z);
    }

    public void areas(BuildAreas areas) {
        this.areas = areas;
    }

    /**
     * Whether snow may be placed at the point. Free build-area columns never
     * allow it. When limiting, the point must lie inside a spot of its world
     * or be covered by the extra check; a world without any spot is not
     * restricted.
     */
    public boolean allows(UUID world, double x, double z) {
        // The free-area check runs before the limiting check, so free columns refuse snow even
        // when limiting is off or there are no spots. The point is floored to block coordinates,
        // so x = -0.5 tests column -1.
        if (areas != null && areas.free(world,
                (int) Math.floor(x), (int) Math.floor(z))) return false;
        if (!onlyInside || spots.isEmpty()) return true;
        // Records whether any spot shares the world, since only then do the circles and the extra
        // check decide.
        boolean worldHasSpot = false;
        for (Spot s : spots.values()) {
            if (!s.world().equals(world)) continue;
            if (s.contains(world, x, z)) return true;
            worldHasSpot = true;
        }
        // Reached when no spot of the world contains the point: a world without spots stays open,
        // and otherwise only the extra check can allow it.
        return !worldHasSpot || extraCovers(world, x, z);
    }

    public boolean allows(Location loc) {
        // A location without a world is allowed; its column is asked at the centre, as local seasons ask.
        return loc.getWorld() == null || allows(loc.getWorld().getUID(), loc.getBlockX() + 0.5, loc.getBlockZ() + 0.5);
    }

    public SortedMap<String, Spot> spots() {
        // Returns a read-only view backed by the live map, so later add or remove calls show
        // through.
        return Collections.unmodifiableSortedMap(spots);
    }

    /**
     * Like [#allows] but without the build-area check: true when not
     * limiting, when the point lies in a spot, when its world has no spot,
     * or when the extra check covers it.
     */
    public boolean insideSpots(UUID world, double x, double z) {
        // limiting() covers both the switch and the empty-map case, matching the early return in
        // allows.
        if (!limiting()) return true;
        boolean worldHasSpot = false;
        for (Spot s : spots.values()) {
            if (!s.world().equals(world)) continue;
            if (s.contains(world, x, z)) return true;
            worldHasSpot = true;
        }
        return !worldHasSpot || extraCovers(world, x, z);
    }

    /**
     * Name of the smallest spot containing the point, or null. With
     * overlapping spots the smallest one is the most specific.
     */
    public String spotAt(UUID world, double x, double z) {
        // Strict less-than keeps the first match in name order when two containing spots share a
        // radius. Example: "a" with radius 10 and "b" with radius 4 both contain the point, so the
        // result is "b".
        String best = null;
        int radius = Integer.MAX_VALUE;
        for (Map.Entry<String, Spot> e : spots.entrySet()) {
            Spot s = e.getValue();
            if (s.contains(world, x, z) && s.radius() < radius) {
                best = e.getKey();
                radius = s.radius();
            }
        }
        return best;
    }

    /** Seasonal overrides of the named spot (empty = none). */
    public SeasonRules.Rule rule(String name) {
        return rules.getOrDefault(name, SeasonRules.Rule.EMPTY);
    }

    /**
     * Replaces the seasonal overrides of a spot (null or empty deletes them)
     * and saves. false if the spot does not exist.
     */
    public boolean rule(String name, SeasonRules.Rule rule) throws IOException {
        if (!spots.containsKey(name)) return false;
        // Spot existence is checked first, so overrides are never stored for an unknown name.
        if (rule == null || rule.isEmpty()) rules.remove(name);
        else rules.put(name, rule);
        // save raises revision once, and the in-memory change is already made if save throws.
        save();
        return true;
    }

    /** Counter of changes. */
    public long revision() {
        return revision;
    }

    /** Whether snow is currently restricted to the spots at all. */
    public boolean limiting() {
        // Both allows and insideSpots return true early whenever this is false.
        return onlyInside && !spots.isEmpty();
    }

    /** Whether snow is restricted in the given world, i.e. it has at least one spot. */
    public boolean limiting(UUID world) {
        if (!onlyInside) return false;
        // Unlike limiting(), this looks only at the given world, so a world with no spot reports
        // false even while other worlds are limited.
        for (Spot s : spots.values()) if (s.world().equals(world)) return true;
        return false;
    }

    /**
     * Whether it is winter at the point: winter must be controlled, and with
     * zones present the point must lie inside the spots.
     */
    public static boolean winterAt(boolean controls, SnowZones zones,
                                   UUID world, double x, double z) {
        // A null zones means the answer depends on controls alone.
        return controls && (zones == null || zones.insideSpots(world, x, z));
    }

    /** Lower corner of a 4x4x4 projection cell. */
    public record Cell(int x, int y, int z) {}

    /**
     * Cells inside the spots within a window around the point, anchored at
     * the nearest spot of the world. Empty if the world has no spot.
     */
    public List<Cell> projection(UUID world, double x, double z, int baseY, int minY, int maxY) {
        Spot nearest = null;
        double best = Double.MAX_VALUE;
        for (Spot s : spots.values()) {
            if (!s.world().equals(world)) continue;
            // The gap is the distance to the circle edge, negative inside a spot, so the choice
            // favours the nearest edge rather than the nearest centre. Example: a spot 30 blocks
            // away with radius 25 (gap 5) wins over one 10 blocks away with radius 2 (gap 8).
            double gap = Math.hypot(x - s.x(), z - s.z()) - s.radius();
            if (gap < best) {
                best = gap;
                nearest = s;
            }
        }
        if (nearest == null) return List.of();
        // All spots are passed on, so cells inside any spot of the world count, not just those in
        // the nearest one.
        return cells(spots.values(), world, x, z, nearest, best, baseY, minY, maxY);
    }

    /** Same as [#projection] over a given collection of spots. */
    public static List<Cell> projection(Collection<Spot> circles, UUID world,
                                        double x, double z, int baseY, int minY, int maxY) {
        // Uses the same nearest-edge selection as the instance method, but over the caller's
        // collection.
        Spot nearest = null;
        double best = Double.MAX_VALUE;
        for (Spot s : circles) {
            if (!s.world().equals(world)) continue;
            double gap = Math.hypot(x - s.x(), z - s.z()) - s.radius();
            if (gap < best) {
                best = gap;
                nearest = s;
            }
        }
        if (nearest == null) return List.of();
        return cells(circles, world, x, z, nearest, best, baseY, minY, maxY);
    }

    private static List<Cell> cells(Collection<Spot> circles, UUID world,
                                    double x, double z, Spot nearest, double best,
                                    int baseY, int minY, int maxY) {
        double cx = x, cz = z;
        // Outside the nearest spot the window is centred on its edge toward the point.
        if (best > 0) {
            // d is never zero here, because a positive gap means d exceeds the radius. Example:
            // point (20, 0) and a spot at (0, 0) with radius 10 give d = 20 and a centre of (10,
            // 0).
            double d = Math.hypot(x - nearest.x(), z - nearest.z());
            cx = nearest.x() + (x - nearest.x()) * nearest.radius() / d;
            cz = nearest.z() + (z - nearest.z()) * nearest.radius() / d;
        }
        final int window = WINDOW_CHUNKS;
        // Shifting right by 4 turns block coordinates into chunk coordinates, so block 100 is
        // chunk 6.
        int chunkX = (int) Math.floor(cx) >> 4;
        int chunkZ = (int) Math.floor(cz) >> 4;
        // With 4 chunks the window starts one chunk below the centre chunk and spans 64 blocks.
        // Example: chunk 6 gives x0 = (6 - 2 + 1) * 16 = 80, covering blocks 80 to 143.
        int x0 = (chunkX - window / 2 + 1) << 4, side = window << 4;
        int z0 = (chunkZ - window / 2 + 1) << 4;
        // The vertical range starts 12 blocks below baseY, snapped down to a multiple of 4 and
        // raised to minY, and spans at most 16 cells capped at maxY. Example: baseY 70 gives y0 =
        // 56 and y1 = 120, so cells sit at 56 through 116.
        int y0 = Math.max(minY, Math.floorDiv(baseY - 12, CELL_SIZE) * CELL_SIZE);
        int y1 = Math.min(maxY, y0 + LAYERS * CELL_SIZE);
        List<Cell> cells = new ArrayList<>();
        for (int qx = x0; qx < x0 + side; qx += CELL_SIZE)
            for (int qz = z0; qz < z0 + side; qz += CELL_SIZE) {
                // Each column is tested at its centre, 2 blocks from the cell corner, and is
                // skipped when no spot covers it.
                if (!insideAny(circles, world, qx + CELL_SIZE / 2, qz + CELL_SIZE / 2)) continue;
                // A cell is added only when it fits wholly below y1, and once the list holds
                // MAX_CELLS entries no further cells are added.
                for (int qy = y0; qy + CELL_SIZE <= y1 && cells.size() < MAX_CELLS; qy += CELL_SIZE)
                    cells.add(new Cell(qx, qy, qz));
            }
        return cells;
    }

    private static boolean insideAny(Collection<Spot> circles, UUID world,
                                     double x, double z) {
        // contains also checks the world, so spots of other worlds in the collection never match.
        for (Spot s : circles) if (s.contains(world, x, z)) return true;
        return false;
    }

    public void add(String name, Spot spot) throws IOException {
        // Replaces any spot of the same name but keeps that name's season overrides.
        spots.put(name, spot);
        // revision is incremented here and again in save, so one add raises it by 2.
        revision++;
        save();
    }

    public boolean remove(String name) throws IOException {
        if (spots.remove(name) == null) return false;
        // The overrides are removed with the spot, so the rules map never holds names without a
        // spot.
        rules.remove(name);
        revision++;
        save();
        return true;
    }

    private void save() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Every save writes all spots from scratch, so the file mirrors the in-memory maps.
        spots.forEach((name, s) -> {
            yaml.set("spots." + name + ".world", s.world().toString());
            yaml.set("spots." + name + ".x", s.x());
            yaml.set("spots." + name + ".z", s.z());
            yaml.set("spots." + name + ".radius", s.radius());
            SeasonRules.Rule rule = rules.get(name);
            // Override entries are nested under the spot's season key, the same section the
            // constructor reads back with Rule.read.
            if (rule != null) rule.toMap().forEach(
                    (key, value) -> yaml.set("spots." + name + ".season." + key, value));
        });
        // Creates any missing parent directories before the write.
        Files.createDirectories(file.getParent());
        this.files.write(file, yaml);
        revision++;
    }
}
