// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect, named by its Minecraft key. */
public final class PotionEffectType implements Keyed {
    public static final PotionEffectType DARKNESS = of("darkness");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType of(String name) {
        return new PotionEffectType(name);
    }

    public String getName() { return name.toUpperCase(Locale.ROOT); }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }

    @Override
    public String toString() { return "PotionEffectType[minecraft:" + name + "]"; }
}
