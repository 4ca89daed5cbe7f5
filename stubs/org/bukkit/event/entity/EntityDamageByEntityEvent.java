// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another (a projectile is the damager itself). Shares its parent's handlers. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
