// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package standin;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.block.data.type.Stairs;

/**
 * The stand-in's BlockData: a material with its state properties (sorted by name, as the game
 * writes them). The typed kinds (Snow, Slab, Stairs, Leaves, Levelled, Lightable, Bisected) are
 * small nested classes chosen by material. Parsed data remembers which properties were given, for
 * matches/merge and getAsString(true).
 */
public class StandInBlockData implements BlockData {
    private static final Set<String> TALL = Set.of("TALL_GRASS", "LARGE_FERN", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY");
    private static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("[a-z0-9_]+");
    private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("-?[0-9]{1,3}");
    private static final java.util.regex.Pattern WORD = java.util.regex.Pattern.compile("[a-z_]+");
    private static final Set<String> DIRT_LIKE = Set.of("DIRT", "GRASS_BLOCK", "PODZOL", "MYCELIUM", "FARMLAND");

    final Material material;
    final TreeMap<String, String> props;
    /** Properties given when parsed; null for data made whole (defaults or set by code). */
    Set<String> given;

    StandInBlockData(Material material, TreeMap<String, String> props, Set<String> given) {
        this.material = material;
        this.props = props;
        this.given = given;
    }

    /** The default state of a block material. */
    public static BlockData create(Material m) { return of(m, defaults(m), null); }

    /** Parses "minecraft:snow[layers=3]" (namespace and state optional). */
    public static BlockData parse(String text) {
        if (text == null) throw new IllegalArgumentException("Block data is null");
        String t = text.trim();
        int open = t.indexOf('[');
        String id = open < 0 ? t : t.substring(0, open);
        if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
        Material m = ID.matcher(id).matches() ? Material.getMaterial(id.toUpperCase(Locale.ROOT)) : null;
        if (m == null || !m.isBlock() || m.isLegacy()) throw new IllegalArgumentException("Could not parse data: " + text);
        return parse(m, open < 0 ? null : t.substring(open));
    }

    /** A material with an optional "[k=v,...]" state. */
    public static BlockData parse(Material m, String state) {
        if (!m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        TreeMap<String, String> props = defaults(m);
        if (state == null || state.isEmpty()) return of(m, props, null);
        if (!state.startsWith("[") || !state.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + state);
        Set<String> given = new LinkedHashSet<>();
        String inner = state.substring(1, state.length() - 1).trim();
        if (!inner.isEmpty()) {
            for (String pair : inner.split(",")) {
                String[] kv = pair.trim().split("=", -1);
                if (kv.length != 2 || !props.containsKey(kv[0]) || !valid(m, kv[0], kv[1])) {
                    throw new IllegalArgumentException("Could not parse data: " + m.getKey() + state);
                }
                props.put(kv[0], kv[1]);
                given.add(kv[0]);
            }
        }
        return of(m, props, given);
    }

    private static StandInBlockData of(Material m, TreeMap<String, String> p, Set<String> given) {
        String n = m.name();
        if (m == Material.SNOW) return new SnowData(m, p, given);
        if (n.endsWith("_SLAB")) return new SlabData(m, p, given);
        if (n.endsWith("_STAIRS")) return new StairsData(m, p, given);
        if (n.endsWith("_LEAVES")) return new LeavesData(m, p, given);
        if (p.containsKey("level")) return new LevelData(m, p, given);
        if (p.containsKey("lit")) return new LitData(m, p, given);
        if (p.containsKey("half")) return new HalfData(m, p, given);
        return new StandInBlockData(m, p, given);
    }

    /** The full default state of each material the stand-in knows. */
    static TreeMap<String, String> defaults(Material m) {
        TreeMap<String, String> p = new TreeMap<>();
        String n = m.name();
        if (m == Material.SNOW) put(p, "layers=1");
        else if (n.endsWith("_SLAB")) put(p, "type=bottom", "waterlogged=false");
        else if (n.endsWith("_STAIRS")) put(p, "facing=north", "half=bottom", "shape=straight", "waterlogged=false");
        else if (n.endsWith("_LEAVES")) put(p, "distance=7", "persistent=false", "waterlogged=false");
        else if (n.endsWith("_LOG")) put(p, "axis=y");
        else if (n.endsWith("_STAINED_GLASS_PANE")) put(p, "east=false", "north=false", "south=false", "waterlogged=false", "west=false");
        else if (n.endsWith("_DOOR")) put(p, "facing=north", "half=lower", "hinge=left", "open=false", "powered=false");
        else if (n.endsWith("_SAPLING")) put(p, "stage=0");
        else if (n.endsWith("CAMPFIRE")) put(p, "facing=north", "lit=true", "signal_fire=false", "waterlogged=false");
        else if (n.endsWith("LANTERN") && m != Material.SEA_LANTERN) put(p, "hanging=false", "waterlogged=false");
        else if (TALL.contains(n)) put(p, "half=lower");
        else switch (n) {
            case "GRASS_BLOCK", "MYCELIUM", "PODZOL" -> put(p, "snowy=false");
            case "WATER", "LAVA" -> put(p, "level=0");
            case "FURNACE", "SMOKER", "BLAST_FURNACE" -> put(p, "facing=north", "lit=false");
            case "REDSTONE_LAMP" -> put(p, "lit=false");
            case "CANDLE", "RED_CANDLE", "GREEN_CANDLE" -> put(p, "candles=1", "lit=false", "waterlogged=false");
            case "CAKE" -> put(p, "bites=0");
            case "SWEET_BERRY_BUSH", "WHEAT", "CACTUS", "SUGAR_CANE" -> put(p, "age=0");
            case "CHEST", "TRAPPED_CHEST" -> put(p, "facing=north", "type=single", "waterlogged=false");
            case "BARREL" -> put(p, "facing=north", "open=false");
            case "NOTE_BLOCK" -> put(p, "instrument=harp", "note=0", "powered=false");
            case "LEVER" -> put(p, "face=wall", "facing=north", "powered=false");
            case "REPEATER" -> put(p, "delay=1", "facing=north", "locked=false", "powered=false");
            case "COMPARATOR" -> put(p, "facing=north", "mode=compare", "powered=false");
            case "TARGET" -> put(p, "power=0");
            case "WHITE_BANNER" -> put(p, "rotation=0");
            case "OAK_SIGN" -> put(p, "rotation=0", "waterlogged=false");
            case "PLAYER_HEAD" -> put(p, "powered=false", "rotation=0");
            case "WALL_TORCH" -> put(p, "facing=north");
            case "FARMLAND" -> put(p, "moisture=0");
            case "PINK_PETALS", "WILDFLOWERS" -> put(p, "facing=north", "flower_amount=1");
            case "LEAF_LITTER" -> put(p, "facing=north", "segment_amount=1");
            case "RAIL" -> put(p, "shape=north_south", "waterlogged=false");
            case "VINE" -> put(p, "east=false", "north=false", "south=false", "up=false", "west=false");
            // Any material not listed above gets no state properties here, whereas in the game
            // many other blocks, such as fences, walls and buttons, have state properties.
            default -> { }
        }
        return p;
    }

    private static void put(Map<String, String> p, String... pairs) {
        for (String kv : pairs) {
            int eq = kv.indexOf('=');
            p.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
    }

    /** Whether a value is allowed for a property of a material. */
    static boolean valid(Material m, String prop, String v) {
        String n = m.name();
        return switch (prop) {
            case "layers" -> range(v, 1, 8);
            case "level", "power", "rotation" -> range(v, 0, 15);
            case "distance" -> range(v, 1, 7);
            case "age" -> range(v, 0, m == Material.SWEET_BERRY_BUSH ? 3 : m == Material.WHEAT ? 7 : 15);
            case "stage" -> range(v, 0, 1);
            case "note" -> range(v, 0, 24);
            case "delay", "flower_amount", "segment_amount", "candles" -> range(v, 1, 4);
            case "bites" -> range(v, 0, 6);
            case "moisture" -> range(v, 0, 7);
            case "half" -> n.endsWith("_STAIRS") ? v.equals("top") || v.equals("bottom") : v.equals("upper") || v.equals("lower");
            case "type" -> n.endsWith("_SLAB") ? Set.of("top", "bottom", "double").contains(v) : Set.of("single", "left", "right").contains(v);
            case "shape" -> n.endsWith("_STAIRS") ? Set.of("straight", "inner_left", "inner_right", "outer_left", "outer_right").contains(v)
                    : Set.of("north_south", "east_west", "ascending_east", "ascending_west", "ascending_north", "ascending_south",
                    "south_east", "south_west", "north_west", "north_east").contains(v);
            case "facing" -> Set.of("north", "south", "east", "west").contains(v) || m == Material.BARREL && (v.equals("up") || v.equals("down"));
            case "axis" -> Set.of("x", "y", "z").contains(v);
            case "hinge" -> v.equals("left") || v.equals("right");
            case "mode" -> v.equals("compare") || v.equals("subtract");
            case "face" -> Set.of("floor", "wall", "ceiling").contains(v);
            // Any lowercase word is accepted as an instrument here, unlike the game, which accepts
            // only its own fixed set of note block instruments.
            case "instrument" -> WORD.matcher(v).matches();
            default -> v.equals("true") || v.equals("false");
        };
    }

    private static boolean range(String v, int min, int max) {
        if (!NUMBER.matcher(v).matches()) return false;
        int i = Integer.parseInt(v);
        return i >= min && i <= max;
    }

    // ---- property access for the typed kinds

    String get(String prop) { return props.get(prop); }
    int getInt(String prop) { return Integer.parseInt(props.get(prop)); }

    void set(String prop, String value) {
        if (!props.containsKey(prop) || !valid(material, prop, value)) {
            throw new IllegalArgumentException("Invalid " + prop + "=" + value + " for " + material);
        }
        props.put(prop, value);
        if (given != null) given.add(prop);
    }

    // ---- BlockData

    @Override public Material getMaterial() { return material; }

    @Override public String getAsString() { return write(props.keySet()); }

    private String write(Set<String> keys) {
        StringBuilder b = new StringBuilder(material.getKey().toString());
        if (!keys.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (String k : new java.util.TreeSet<>(keys)) {
                if (!first) b.append(',');
                b.append(k).append('=').append(props.get(k));
                first = false;
            }
            b.append(']');
        }
        return b.toString();
    }

    /**
     * Support rules: snow needs a sturdy top face below (not ice, packed ice or barrier), leaves or
     * eight layers of snow; small plants need a dirt-like block below; the upper half of a tall plant
     * needs its lower half. Anything else is supported.
     */
    @Override public boolean isSupported(Block block) {
        BlockData below = block.getRelative(BlockFace.DOWN).getBlockData();
        Material b = below.getMaterial();
        String n = material.name();
        if (material == Material.SNOW) {
            if (b == Material.ICE || b == Material.PACKED_ICE || b == Material.BARRIER) return false;
            if (below instanceof Snow s) return s.getLayers() == 8;
            return b.name().endsWith("_LEAVES") || sturdyTop(below);
        }
        if (TALL.contains(n) && "upper".equals(get("half"))) return b == material && "lower".equals(((StandInBlockData) below).get("half"));
        if (TALL.contains(n) || n.endsWith("_SAPLING") || n.endsWith("_TULIP") || n.endsWith("_BUSH") || n.endsWith("GRASS")
                && !n.equals("GRASS_BLOCK") || Set.of("FERN", "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET",
                "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY", "TORCHFLOWER", "WITHER_ROSE", "PINK_PETALS",
                "WILDFLOWERS").contains(n)) {
            // Only these five materials count as ground for small plants here. The game's dirt
            // block tag holds more, such as coarse dirt and rooted dirt.
            return DIRT_LIKE.contains(b.name());
        }
        return true;
    }

    /** Whether a block's top face is full: solid and not a bottom slab, stairs, lantern or a smaller block. */
    private static boolean sturdyTop(BlockData d) {
        Material m = d.getMaterial();
        if (!m.isSolid()) return false;
        if (d instanceof Slab s) return s.getType() != Slab.Type.BOTTOM;
        if (d instanceof Stairs s) return s.getHalf() == Bisected.Half.TOP;
        // Whether a top face is full comes from this fixed list of materials here, not from the
        // block's collision shape as in the game.
        return !EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
                Material.LANTERN, Material.SOUL_LANTERN, Material.REPEATER, Material.COMPARATOR, Material.CACTUS,
                Material.FARMLAND, Material.IRON_DOOR, Material.OAK_DOOR, Material.WHITE_CARPET, Material.PLAYER_HEAD).contains(m)
                && !m.name().endsWith("_PANE");
    }

    @Override public StandInBlockData clone() {
        return of(material, new TreeMap<>(props), given == null ? null : new LinkedHashSet<>(given));
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.props.equals(props);
    }
    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }
    @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }

    // ---- typed kinds

    static final class SnowData extends StandInBlockData implements Snow {
        SnowData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
        @Override public int getLayers() { return getInt("layers"); }
        @Override public void setLayers(int layers) { set("layers", Integer.toString(layers)); }
    }

    static final class SlabData extends StandInBlockData implements Slab {
        SlabData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
        @Override public Type getType() { return Type.valueOf(get("type").toUpperCase(Locale.ROOT)); }
    }

    static final class StairsData extends StandInBlockData implements Stairs {
        StairsData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
        @Override public Half getHalf() { return Half.valueOf(get("half").toUpperCase(Locale.ROOT)); }
    }

    static final class LeavesData extends StandInBlockData implements Leaves {
        LeavesData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
    }

    static final class LevelData extends StandInBlockData implements Levelled {
        LevelData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
        @Override public int getLevel() { return getInt("level"); }
    }

    static final class LitData extends StandInBlockData implements Lightable {
        LitData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
        @Override public boolean isLit() { return Boolean.parseBoolean(get("lit")); }
    }

    /** Tall plants and doors: half is "lower"/"upper". */
    static final class HalfData extends StandInBlockData implements Bisected {
        HalfData(Material m, TreeMap<String, String> p, Set<String> g) { super(m, p, g); }
        @Override public Half getHalf() { return "upper".equals(get("half")) ? Half.TOP : Half.BOTTOM; }
    }
}
