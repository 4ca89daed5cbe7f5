// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A creature is about to spawn; cancelling it keeps it out of the world. */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    /** Why it spawns: NATURAL for the world's own spawning, CUSTOM for a plug-in's. */
    public enum SpawnReason { NATURAL, CUSTOM }

    private final SpawnReason reason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) {
        super(spawnee);
        this.reason = reason;
    }

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public EntityType getEntityType() { return entity.getType(); }

    public Location getLocation() { return entity.getLocation(); }

    public SpawnReason getSpawnReason() { return reason; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
