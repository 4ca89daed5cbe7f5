// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import java.util.Locale;
import java.util.Set;
import org.bukkit.block.data.BlockData;

/**
 * The materials the project names, those of its configuration defaults and those a flat world needs.
 * The predicates follow small name rules and sets below, true to the game for these constants.
 */
public enum Material implements Keyed {
    AIR, CAVE_AIR, VOID_AIR, BEDROCK, STONE, DIRT, GRASS_BLOCK, MYCELIUM, PODZOL, SAND, GRAVEL, CLAY,
    WATER, LAVA, FIRE, SOUL_FIRE, MAGMA_BLOCK, SNOW, SNOW_BLOCK, POWDER_SNOW, ICE, PACKED_ICE, BLUE_ICE, GLASS, BRICKS, BARRIER,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, OAK_PLANKS, SPRUCE_PLANKS, COBBLESTONE,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, AZALEA_LEAVES,
    OAK_SLAB, SPRUCE_SLAB, STONE_SLAB, COBBLESTONE_SLAB, OAK_STAIRS, SPRUCE_STAIRS, STONE_STAIRS, COBBLESTONE_STAIRS,
    WHITE_STAINED_GLASS, ORANGE_STAINED_GLASS, YELLOW_STAINED_GLASS, LIME_STAINED_GLASS, LIGHT_BLUE_STAINED_GLASS,
    RED_STAINED_GLASS, LIGHT_GRAY_STAINED_GLASS, BLUE_STAINED_GLASS, GREEN_STAINED_GLASS,
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    WHITE_WOOL, RED_WOOL, WHITE_CARPET, WHITE_BANNER, CHEST, TRAPPED_CHEST, BARREL, FURNACE, SMOKER, BLAST_FURNACE, CAMPFIRE, SOUL_CAMPFIRE,
    TORCH, WALL_TORCH, SOUL_TORCH, LANTERN, SOUL_LANTERN, REDSTONE_LAMP, GLOWSTONE, SEA_LANTERN,
    NOTE_BLOCK, TARGET, LEVER, REPEATER, COMPARATOR, IRON_DOOR, OAK_DOOR, OAK_SIGN, RAIL,
    SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, DEAD_BUSH, BUSH, SHORT_DRY_GRASS, TALL_DRY_GRASS,
    DANDELION, POPPY, BLUE_ORCHID, ALLIUM, AZURE_BLUET, RED_TULIP, ORANGE_TULIP, WHITE_TULIP, PINK_TULIP,
    OXEYE_DAISY, CORNFLOWER, LILY_OF_THE_VALLEY, TORCHFLOWER, WITHER_ROSE, PINK_PETALS, WILDFLOWERS, LEAF_LITTER,
    SUNFLOWER, LILAC, ROSE_BUSH, PEONY, SWEET_BERRY_BUSH, OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING,
    WHEAT, FARMLAND, CACTUS, SUGAR_CANE, VINE,
    SNOWBALL, ARROW, BOOK, WRITABLE_BOOK, PAPER, FEATHER, CLOCK, COMPASS, MAP, FILLED_MAP, GRAY_DYE, LIME_DYE,
    IRON_SWORD, WOODEN_SHOVEL, STONE_SHOVEL, IRON_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    BUCKET, WATER_BUCKET, LAVA_BUCKET, POWDER_SNOW_BUCKET, MILK_BUCKET,
    MINECART, CHEST_MINECART, OAK_BOAT, SPRUCE_BOAT, BIRCH_BOAT,
    BEETROOT_SOUP, MUSHROOM_STEW, RABBIT_STEW, SUSPICIOUS_STEW, COOKIE, BREAD, APPLE, GOLDEN_CARROT, SWEET_BERRIES,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, STICK, FIREWORK_ROCKET, LEATHER_HELMET, LEATHER_CHESTPLATE,
    LEATHER_LEGGINGS, LEATHER_BOOTS, PLAYER_HEAD, NAME_TAG, ENDER_PEARL, AMETHYST_SHARD, BAKED_POTATO, PUMPKIN_PIE,
    GOLDEN_APPLE, GLOW_BERRIES, GLOW_INK_SAC, HONEY_BOTTLE, EXPERIENCE_BOTTLE, CAKE, CANDLE, RED_CANDLE, GREEN_CANDLE,
    LEGACY_AIR, LEGACY_SNOW;

    public static final String LEGACY_PREFIX = "LEGACY_";

    /** Items without a block form. */
    private static final Set<String> ITEM_ONLY = Set.of("SNOWBALL", "ARROW", "BOOK", "WRITABLE_BOOK", "PAPER",
            "FEATHER", "CLOCK", "COMPASS", "MAP", "FILLED_MAP", "GRAY_DYE", "LIME_DYE", "IRON_SWORD", "BUCKET",
            "WATER_BUCKET", "LAVA_BUCKET", "POWDER_SNOW_BUCKET", "MILK_BUCKET", "MINECART", "CHEST_MINECART",
            "OAK_BOAT", "SPRUCE_BOAT", "BIRCH_BOAT", "BEETROOT_SOUP", "MUSHROOM_STEW", "RABBIT_STEW",
            "SUSPICIOUS_STEW", "COOKIE", "BREAD", "APPLE", "GOLDEN_CARROT", "SWEET_BERRIES", "DIAMOND", "EMERALD",
            "GOLD_INGOT", "IRON_INGOT", "COAL", "STICK", "FIREWORK_ROCKET", "LEATHER_HELMET", "LEATHER_CHESTPLATE",
            "LEATHER_LEGGINGS", "LEATHER_BOOTS", "NAME_TAG", "ENDER_PEARL", "AMETHYST_SHARD", "BAKED_POTATO",
            "PUMPKIN_PIE", "GOLDEN_APPLE", "GLOW_BERRIES", "GLOW_INK_SAC", "HONEY_BOTTLE", "EXPERIENCE_BOTTLE");
    /** Blocks without an item form. */
    private static final Set<String> BLOCK_ONLY = Set.of("CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE",
            "POWDER_SNOW", "SWEET_BERRY_BUSH", "WALL_TORCH", "WHEAT", "SOUL_FIRE");
    /** Blocks that do not block motion. */
    private static final Set<String> NOT_SOLID = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE",
            "SOUL_FIRE", "SNOW", "POWDER_SNOW", "TORCH", "WALL_TORCH", "SOUL_TORCH", "LEVER", "RAIL", "WHITE_BANNER", "OAK_SIGN",
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "BUSH", "SHORT_DRY_GRASS",
            "TALL_DRY_GRASS", "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET", "RED_TULIP",
            "ORANGE_TULIP", "WHITE_TULIP", "PINK_TULIP", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY",
            "TORCHFLOWER", "WITHER_ROSE", "PINK_PETALS", "WILDFLOWERS", "LEAF_LITTER", "SUNFLOWER", "LILAC",
            "ROSE_BUSH", "PEONY", "SWEET_BERRY_BUSH", "OAK_SAPLING", "SPRUCE_SAPLING", "BIRCH_SAPLING", "WHEAT",
            "SUGAR_CANE", "VINE", "CANDLE", "RED_CANDLE", "GREEN_CANDLE", "LEGACY_AIR", "LEGACY_SNOW");
    /** Items that stack to 16, and those that do not stack. */
    private static final Set<String> STACK_16 = Set.of("SNOWBALL", "BUCKET", "ENDER_PEARL", "WHITE_BANNER",
            "OAK_SIGN", "HONEY_BOTTLE");
    private static final Set<String> STACK_1 = Set.of("WRITABLE_BOOK", "IRON_SWORD", "WATER_BUCKET",
            "LAVA_BUCKET", "POWDER_SNOW_BUCKET", "MILK_BUCKET", "MINECART", "CHEST_MINECART", "OAK_BOAT",
            "SPRUCE_BOAT", "BIRCH_BOAT", "BEETROOT_SOUP", "MUSHROOM_STEW", "RABBIT_STEW", "SUSPICIOUS_STEW",
            "LEATHER_HELMET", "LEATHER_CHESTPLATE", "LEATHER_LEGGINGS", "LEATHER_BOOTS", "CAKE");

    public boolean isLegacy() { return name().startsWith(LEGACY_PREFIX); }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR || this == LEGACY_AIR; }
    public boolean isBlock() { return !ITEM_ONLY.contains(name()); }
    /**
     * WHEAT sits in BLOCK_ONLY, so isItem gives false for it here, whereas in the game wheat is
     * also an item.
     */
    public boolean isItem() { return !BLOCK_ONLY.contains(name()) && !isLegacy(); }
    public boolean isSolid() { return isBlock() && !NOT_SOLID.contains(name()); }
    public int getMaxStackSize() {
        if (!isItem()) return 64;
        return STACK_1.contains(name()) || name().endsWith("_SHOVEL") || name().endsWith("_PICKAXE") ? 1
                : STACK_16.contains(name()) ? 16 : 64;
    }

    private NamespacedKey key;

    /**
     * For the LEGACY_ constants this gives a key such as minecraft:legacy_air, whereas Bukkit
     * refuses a key for a legacy material and throws.
     */
    @Override public NamespacedKey getKey() {
        if (key == null) key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        return key;
    }

    /** "block.minecraft.x" for blocks, "item.minecraft.x" for items. */
    public String translationKey() {
        return (isBlock() && !isAir() || this == AIR ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }

    /** Default block data of this block material. */
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException("Not a block: " + this);
        // The block data is made here without the server, so it works before Bukkit has one,
        // whereas Bukkit's Material builds it through the server.
        return standin.StandInBlockData.create(this);
    }

    /** The constant of exactly this enum name; null otherwise. */
    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A name in any case, with or without "minecraft:", spaces as underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit throws IllegalArgumentException for it.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        Material m = getMaterial(n.replaceAll("\\s+", "_"));
        return m == null || m.isLegacy() ? null : m;
    }
}
