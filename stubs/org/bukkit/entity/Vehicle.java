// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

/** An entity that carries passengers. */
public abstract class Vehicle extends Entity {
    protected Vehicle(UUID id, Location location) {
        super(id, location);
    }
}
