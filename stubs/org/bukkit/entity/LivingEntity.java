// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** An entity with eyes and potion effects. Effects run out tick by tick in {@link #tick()}. */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public LivingEntity(UUID id, Location location) {
        super(id, location);
    }

    public double getEyeHeight() { return 1.62; }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /**
     * The first block (not air, not a fluid) along the line of sight within the distance; null if
     * there is none.
     */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return null;
        Vector dir = eye.getDirection();
        for (double d = 0; d <= maxDistance; d += 0.02) {
            double y = eye.getY() + dir.getY() * d;
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
            Block block = world.getBlockAt(Location.locToBlock(eye.getX() + dir.getX() * d), Location.locToBlock(y),
                    Location.locToBlock(eye.getZ() + dir.getZ() * d));
            Material type = block.getType();
            if (!type.isAir() && type != Material.WATER && type != Material.LAVA) return block;
        }
        return null;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    public java.util.Collection<PotionEffect> getActivePotionEffects() { return java.util.List.copyOf(effects.values()); }

    /** Stand-in: one game tick: freezing (see {@link Entity#tick()}) and effect durations count down. */
    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> !effect.isInfinite() && effect.getDuration() <= 0);
    }
}
