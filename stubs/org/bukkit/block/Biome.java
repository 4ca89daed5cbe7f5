// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A biome with its climate (temperature, downfall) as in the game. */
public final class Biome implements Keyed {
    public static final Biome PLAINS = new Biome("plains", 0.8, 0.4);
    public static final Biome SNOWY_PLAINS = new Biome("snowy_plains", 0.0, 0.5);
    public static final Biome DESERT = new Biome("desert", 2.0, 0.0);
    public static final Biome SAVANNA = new Biome("savanna", 2.0, 0.0);
    public static final Biome BADLANDS = new Biome("badlands", 2.0, 0.0);

    private final NamespacedKey key;
    private final double temperature, downfall;

    private Biome(String id, double temperature, double downfall) {
        this.key = NamespacedKey.minecraft(id);
        this.temperature = temperature;
        this.downfall = downfall;
    }

    @Override public NamespacedKey getKey() { return key; }
    public String name() { return key.getKey().toUpperCase(Locale.ROOT); }
    public double temperature() { return temperature; }
    public double downfall() { return downfall; }

    @Override public String toString() { return name(); }
}
