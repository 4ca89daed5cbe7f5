// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect, named by its Minecraft key. */
public final class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType NAUSEA = of("nausea");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType HUNGER = of("hunger");
    public static final PotionEffectType WEAKNESS = of("weakness");
    public static final PotionEffectType SATURATION = of("saturation");
    public static final PotionEffectType GLOWING = of("glowing");
    public static final PotionEffectType SLOW_FALLING = of("slow_falling");
    public static final PotionEffectType DARKNESS = of("darkness");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType of(String name) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        return type;
    }

    /** The type by its key name such as {@code darkness} or {@code minecraft:darkness}; null if unknown. */
    public static PotionEffectType getByName(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("minecraft:")) n = n.substring("minecraft:".length());
        return BY_NAME.get(n);
    }

    public static PotionEffectType[] values() { return BY_NAME.values().toArray(new PotionEffectType[0]); }

    public String getName() { return name.toUpperCase(Locale.ROOT); }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }

    /** A new effect of this type. */
    public PotionEffect createEffect(int duration, int amplifier) {
        return new PotionEffect(this, duration, amplifier);
    }

    @Override
    public String toString() { return "PotionEffectType[minecraft:" + name + "]"; }
}
