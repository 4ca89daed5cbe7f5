/*
 * Converts biome ids between namespaced and bare forms for the winter world code.
 */
package at.brirotor.winter.world;

import at.brirotor.winter.WinterSettings;

import org.bukkit.Keyed;

/** Keeps default and namespaced biome ids consistent across winter modules. */
final class BiomeKeys {
    private BiomeKeys() {}

    /** Returns a namespace-free biome path without guessing a default namespace. */
    static String path(String key) {
        // With no colon indexOf gives -1, so the whole key returns; "minecraft:snowy_plains" gives
        // "snowy_plains".
        return key.substring(key.indexOf(':') + 1);
    }

    /** Normalizes a Bukkit keyed biome into the shared configuration key. */
    static String key(Keyed biome) {
        return WinterSettings.biomeKey(biome.getKey().toString());
    }
}
