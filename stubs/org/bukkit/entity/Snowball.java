// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/** A thrown snowball. {@link #hit(Entity)} lands it on an entity. */
public class Snowball extends Projectile {
    public Snowball(Location location, LivingEntity shooter) {
        super(UUID.randomUUID(), location, shooter);
    }

    @Override
    public String getName() { return "Snowball"; }

    /**
     * Stand-in: the snowball hits the target: fires {@link EntityDamageByEntityEvent} (projectile,
     * no damage) and is used up. True when the hit was not cancelled.
     */
    public boolean hit(Entity target) {
        EntityDamageByEntityEvent event =
                new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.PROJECTILE, 0.0);
        call(event);
        remove();
        return !event.isCancelled();
    }
}
