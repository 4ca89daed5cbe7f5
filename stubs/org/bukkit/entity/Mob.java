// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

/** A mob of one {@link EntityType}; it stands where it was spawned (no AI). */
public class Mob extends LivingEntity {
    private final EntityType type;

    public Mob(Location location, EntityType type) {
        super(UUID.randomUUID(), location);
        this.type = type;
    }

    @Override
    public EntityType getType() { return type; }
}
