/*
 * Decides which plant a tile gets in each season. It hashes the world seed with the tile's x and z
 * into a stable roll from 0 to 999 and compares that roll with per-season thresholds, so a tile
 * always gets the same answer for the same season and progress. Placed plants are recorded as byte
 * markers in the chunk's persistent data, keyed by the block's position inside the chunk.
 * removeOwned only tears down blocks that carry the matching marker. The class also recognises
 * tall plants by material or by block data string, and picks a slab or stairs overlay for
 * bottom-half shapes.
 */
package at.brirotor.winter.world;

import at.brirotor.winter.season.SeasonClock;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.persistence.PersistentDataType;

/**
 * Plant-season rules: which plant a tile gets in each season, picked by a hash of the seed and
 * the coordinates, plus chunk markers for the plants placed by this plugin.
 */
public final class SeasonPlants {

    private SeasonPlants() {}

    /** What a free tile should get this season. */
    public enum Plant {NONE, SHORT, FLOWER, TALL, BERRY}

    /** What to lay down on a tile with terrain of its own. */
    public enum Overlay {NONE, SLAB, STAIRS}

    /** Two-block-tall plants. */
    private static final Set<String> TALL = Set.of(
            "TALL_GRASS",
            "LARGE_FERN",
            "SUNFLOWER",
            "LILAC",
            "ROSE_BUSH",
            "PEONY");

    /**
     * Matches on the enum constant name, so a material is tall only if its name is exactly one of
     * the six entries.
     */
    public static boolean tallPlant(Material material) { return TALL.contains(material.name()); }

    /** Whether a block data string ("minecraft:...") belongs to a tall plant, matched by id. */
    public static boolean tallPlantData(String blockData) {
        // Block data strings carry their state after the id, so this tests a prefix rather than
        // equality; for example "minecraft:peony[half=lower]" matches PEONY.
        for (String plant : TALL) {
            if (blockData.startsWith("minecraft:" + plant.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** Chunk data key of the plant marker for this block, by its position within the chunk. */
    private static NamespacedKey marker(Block b) {
        // Only x and z are masked into 0..15 (x = -1 becomes 15); y is kept whole, so a low block
        // gives a key such as "plant/3/-12/7". Keys live in each chunk's own container, so equal
        // keys in different chunks do not clash.
        return new NamespacedKey("winteriscoming", "plant/"
                + (b.getX() & 15) + "/" + b.getY() + "/" + (b.getZ() & 15));
    }

    /** Marks a placed plant: 1 for tall grass, 2 for a berry bush. */
    static void mark(Block b, boolean tall) {
        // Overwrites any earlier marker at this spot; the byte value records the kind, so marked
        // can tell a tall grass marker from a berry marker.
        b.getChunk().getPersistentDataContainer()
                .set(marker(b), PersistentDataType.BYTE, (byte) (tall ? 1 : 2));
    }

    /**
     * True only when a marker exists and equals the asked kind, so a berry marker (2) never
     * answers a query for tall grass (1), and the reverse.
     */
    static boolean marked(Block b, boolean tall) {
        Byte v = b.getChunk().getPersistentDataContainer()
                .get(marker(b), PersistentDataType.BYTE);
        return v != null && v == (tall ? 1 : 2);
    }

    static void unmark(Block b) {
        Chunk c = b.getChunk();
        if (c != null) c.getPersistentDataContainer().remove(marker(b));
    }

    /**
     * Tears down a plant we placed, with no drops: in autumn a tall grass whose both halves carry
     * the marker, in the other seasons a marked berry bush.
     *
     * @return whether anything was removed
     */
    static boolean removeOwned(SeasonClock.Season season, Block first, Block upper) {
        // Both blocks must be tall grass and both must carry the tall marker, so a half that was
        // replaced or never marked leaves the whole plant in place.
        if (season == SeasonClock.Season.AUTUMN
                && first.getType() == Material.TALL_GRASS
                && upper.getType() == Material.TALL_GRASS
                && marked(first, true) && marked(upper, true)) {
            unmark(first);
            unmark(upper);
            // setType with false skips physics updates, so clearing one half does not first set
            // off the usual neighbour update on the other half.
            upper.setType(Material.AIR, false);
            first.setType(Material.AIR, false);
            return true;
        }
        // In spring, summer and winter only the first block is checked and removed; the second
        // block is not consulted.
        if (season != SeasonClock.Season.AUTUMN
                && first.getType() == Material.SWEET_BERRY_BUSH
                && marked(first, false)) {
            unmark(first);
            first.setType(Material.AIR, false);
            return true;
        }
        return false;
    }

    /** Deterministic roll in 0..999 for a position. */
    static int roll(long seed, int x, int z) {
        // Each coordinate is mixed in with its own large multiplier, then an xor-shift and a
        // multiply spread the bits; floorMod keeps the result in 0..999 even when the mixed value
        // is negative.
        long h = seed ^ ((long) x * 341873128712L) ^ ((long) z * 132897987541L);
        h = (h ^ (h >>> 29)) * -4658895280553008843L;
        return (int) Math.floorMod(h ^ (h >>> 32), 1000L);
    }

    /**
     * What a tile gets this season.
     *
     * <p>{@code progress} is the season's progress, 0..1: spring sprouts more flowers and grass as it
     * goes on, summer gives grass and some tall plants, autumn berry bushes, winter nothing.
     */
    public static Plant plan(SeasonClock.Season season, double progress, long seed, int x, int z) {
        // With spring progress 0.5, rolls below 10 give FLOWER, 10..69 give SHORT, the rest NONE;
        // progress 0 gives nothing. Summer gives TALL below 45 and SHORT for 45..199; autumn gives
        // BERRY below 25.
        int r = roll(seed, x, z);
        return switch (season) {
            case SPRING -> r < progress * 20 ? Plant.FLOWER : (r < progress * 140 ? Plant.SHORT : Plant.NONE);
            case SUMMER -> r < 45 ? Plant.TALL : (r < 200 ? Plant.SHORT : Plant.NONE);
            case AUTUMN -> r < 25 ? Plant.BERRY : Plant.NONE;
            case WINTER -> Plant.NONE;
        };
    }

    /** Whether the autumn roll puts a berry bush at this position. */
    public static boolean oursBerry(long seed, int x, int z) {
        // Progress 1 only fills the parameter, because the autumn branch ignores it; the result is
        // true exactly for rolls 0..24.
        return plan(SeasonClock.Season.AUTUMN, 1, seed, x, z) == Plant.BERRY;
    }

    /** Overlay kind for bottom stairs and bottom slabs; anything else gets none. */
    public static Overlay overlay(BlockData data) {
        // Top-half stairs, and top or double slabs, fall to NONE.
        if (data instanceof Stairs st) {
            return st.getHalf() == Bisected.Half.BOTTOM ? Overlay.STAIRS : Overlay.NONE;
        }
        if (data instanceof Slab sl) {
            return sl.getType() == Slab.Type.BOTTOM ? Overlay.SLAB : Overlay.NONE;
        }
        return Overlay.NONE;
    }
}
