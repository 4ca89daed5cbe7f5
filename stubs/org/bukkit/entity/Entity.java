// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.util.Vector;

/**
 * Something in a world with an id, a location, a velocity, passengers and a vehicle. It registers
 * itself in its world when made and when it changes worlds, and leaves it when removed.
 */
public class Entity {
    /** Freeze ticks at which an entity counts as fully frozen. */
    private static final int MAX_FREEZE_TICKS = 140;

    private final UUID id;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean removed;
    private int freezeTicks;
    private boolean freezeLocked;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
        if (location.getWorld() != null) location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return getClass().getSimpleName(); }

    public EntityType getType() { return EntityType.UNKNOWN; }

    /** A copy of where the entity is. */
    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /** Moves the entity (leaving any vehicle first); passengers come along. */
    public boolean teleport(Location to) {
        if (removed || to == null) return false;
        // A rider is taken off first, with its exit event as on a real server.
        if (vehicle != null && !leaveVehicle() && vehicle != null) vehicle.removePassenger(this);
        World from = getWorld();
        moveTo(to);
        if (from != to.getWorld()) changedWorld(from);
        return true;
    }

    /** Sets the location, re-registers on a world change, and moves the passengers along. */
    protected void moveTo(Location to) {
        World old = location.getWorld();
        location = to.clone();
        if (old != to.getWorld()) {
            if (old != null) old.removeEntity(this);
            if (to.getWorld() != null && !removed) to.getWorld().addEntity(this);
        }
        for (Entity passenger : passengers) passenger.moveTo(to);
    }

    /** Called after a teleport into another world. */
    protected void changedWorld(World from) {
    }

    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    public boolean isInWater() {
        return location.getWorld() != null && location.getBlock().getType() == Material.WATER;
    }

    // Passengers and vehicles.

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    /** Seats an entity on this one (taking it off any other vehicle). */
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passenger.vehicle == this || removed) return false;
        if (passenger.vehicle != null) passenger.vehicle.removePassenger(passenger);
        passenger.vehicle = this;
        passengers.add(passenger);
        passenger.moveTo(location);
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    /** Takes every passenger off. */
    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity passenger : List.copyOf(passengers)) removePassenger(passenger);
        return true;
    }

    public Entity getVehicle() { return vehicle; }

    public boolean isInsideVehicle() { return vehicle != null; }

    /** Gets off the vehicle; a cancelled {@link VehicleExitEvent} keeps the entity seated. */
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        if (vehicle instanceof Vehicle v && this instanceof LivingEntity living) {
            VehicleExitEvent event = new VehicleExitEvent(v, living);
            call(event);
            if (event.isCancelled()) return false;
        }
        return vehicle != null && vehicle.removePassenger(this);
    }

    // Freezing (powder snow).

    public int getFreezeTicks() { return freezeTicks; }

    public void setFreezeTicks(int ticks) {
        if (ticks < 0) throw new IllegalArgumentException("Ticks (" + ticks + ") cannot be less than 0");
        this.freezeTicks = ticks;
    }

    /** While locked, the game leaves the freeze ticks alone (only plug-ins change them). */
    public void lockFreezeTicks(boolean locked) { this.freezeLocked = locked; }

    public boolean isFreezeTickingLocked() { return freezeLocked; }

    // Life.

    public boolean isDead() { return removed; }

    public boolean isValid() { return !removed; }

    /** Removes the entity from its world. */
    public void remove() {
        if (removed) return;
        eject();
        if (vehicle != null) vehicle.removePassenger(this);
        removed = true;
        if (location.getWorld() != null) location.getWorld().removeEntity(this);
    }

    /**
     * Stand-in: one game tick for this entity: unless locked, freeze ticks grow by 1 in powder
     * snow (up to the maximum) and otherwise thaw by 2.
     */
    public void tick() {
        if (freezeLocked || location.getWorld() == null) return;
        if (location.getBlock().getType() == Material.POWDER_SNOW) freezeTicks = Math.min(MAX_FREEZE_TICKS, freezeTicks + 1);
        else freezeTicks = Math.max(0, freezeTicks - 2);
    }

    /** Fires an event through the server's plugin manager. */
    protected static void call(Event event) {
        Bukkit.getServer().getPluginManager().callEvent(event);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + " at " + location + "}";
    }
}
