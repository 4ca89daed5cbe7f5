// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * A boat. The stand-in moves it only when told: {@link #move(Location)} carries it and its
 * passengers to a point and fires {@link VehicleMoveEvent}; {@link #step()} moves it by its velocity.
 */
public class Boat extends Vehicle {
    public Boat(Location location) {
        super(UUID.randomUUID(), location);
    }

    @Override
    public String getName() { return "Boat"; }

    /**
     * Stand-in: moves the boat with its passengers, its velocity set to the distance covered (one
     * tick of travel), and fires {@link VehicleMoveEvent} from the old point.
     */
    public void move(Location to) {
        Location from = getLocation();
        setVelocity(to.toVector().subtract(from.toVector()));
        moveTo(to);
        call(new VehicleMoveEvent(this, from, getLocation()));
    }
}
