// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A biome with its climate (temperature, downfall) as in the game. */
public final class Biome implements Keyed {
    private static final List<Biome> ALL = new ArrayList<>();

    public static final Biome PLAINS = new Biome("plains", 0.8, 0.4);
    public static final Biome SUNFLOWER_PLAINS = new Biome("sunflower_plains", 0.8, 0.4);
    public static final Biome SNOWY_PLAINS = new Biome("snowy_plains", 0.0, 0.5);
    public static final Biome ICE_SPIKES = new Biome("ice_spikes", 0.0, 0.5);
    public static final Biome FOREST = new Biome("forest", 0.7, 0.8);
    public static final Biome BIRCH_FOREST = new Biome("birch_forest", 0.6, 0.6);
    public static final Biome TAIGA = new Biome("taiga", 0.25, 0.8);
    public static final Biome SNOWY_TAIGA = new Biome("snowy_taiga", -0.5, 0.4);
    public static final Biome GROVE = new Biome("grove", -0.2, 0.8);
    public static final Biome SNOWY_SLOPES = new Biome("snowy_slopes", -0.3, 0.9);
    public static final Biome FROZEN_PEAKS = new Biome("frozen_peaks", -0.7, 0.9);
    public static final Biome MEADOW = new Biome("meadow", 0.5, 0.8);
    public static final Biome DESERT = new Biome("desert", 2.0, 0.0);
    public static final Biome SAVANNA = new Biome("savanna", 2.0, 0.0);
    public static final Biome BADLANDS = new Biome("badlands", 2.0, 0.0);
    public static final Biome JUNGLE = new Biome("jungle", 0.95, 0.9);
    public static final Biome SWAMP = new Biome("swamp", 0.8, 0.9);
    public static final Biome RIVER = new Biome("river", 0.5, 0.5);
    public static final Biome FROZEN_RIVER = new Biome("frozen_river", 0.0, 0.5);
    public static final Biome BEACH = new Biome("beach", 0.8, 0.4);
    public static final Biome SNOWY_BEACH = new Biome("snowy_beach", 0.05, 0.3);
    public static final Biome OCEAN = new Biome("ocean", 0.5, 0.5);
    public static final Biome DEEP_OCEAN = new Biome("deep_ocean", 0.5, 0.5);
    public static final Biome WARM_OCEAN = new Biome("warm_ocean", 0.5, 0.5);
    public static final Biome COLD_OCEAN = new Biome("cold_ocean", 0.5, 0.5);
    public static final Biome FROZEN_OCEAN = new Biome("frozen_ocean", 0.0, 0.5);
    public static final Biome DEEP_FROZEN_OCEAN = new Biome("deep_frozen_ocean", 0.5, 0.5);
    public static final Biome MUSHROOM_FIELDS = new Biome("mushroom_fields", 0.9, 1.0);
    public static final Biome NETHER_WASTES = new Biome("nether_wastes", 2.0, 0.0);
    public static final Biome THE_END = new Biome("the_end", 0.5, 0.5);

    private final NamespacedKey key;
    private final double temperature, downfall;

    private Biome(String id, double temperature, double downfall) {
        this.key = NamespacedKey.minecraft(id);
        this.temperature = temperature;
        this.downfall = downfall;
        ALL.add(this);
    }

    @Override public NamespacedKey getKey() { return key; }
    public String name() { return key.getKey().toUpperCase(Locale.ROOT); }
    public double temperature() { return temperature; }
    public double downfall() { return downfall; }

    public static List<Biome> values() { return Collections.unmodifiableList(ALL); }

    /** By upper-case name or "minecraft:id"; null when unknown. */
    public static Biome of(String name) {
        for (Biome b : ALL) if (b.name().equalsIgnoreCase(name) || b.key.toString().equals(name)) return b;
        return null;
    }

    @Override public String toString() { return name(); }
}
