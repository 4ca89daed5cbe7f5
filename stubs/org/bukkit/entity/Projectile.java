// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

/** A thrown or shot entity; the shooter is who threw it (or null). */
public abstract class Projectile extends Entity {
    private LivingEntity shooter;

    protected Projectile(UUID id, Location location, LivingEntity shooter) {
        super(id, location);
        this.shooter = shooter;
    }

    public LivingEntity getShooter() { return shooter; }
}
