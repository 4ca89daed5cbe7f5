/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's area hub: regions and area flags. mayEdit is the one member that EditPermits needs (it
 * stands behind the "edit-ask" capability).
 */
package Brirotor.brirotor_core._advancedMethods.areaHandler;

import Brirotor.brirotor_core.region.AreaFlags;
import Brirotor.brirotor_core.region.RegionService;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface AreaInterface {
    RegionService regions();

    AreaFlags flags();

    /**
     * May this player change the block at this place: yes with brirotor_core.edit.bypass,
     * otherwise as the regions' "build" flag says there (allowed where none sets it).
     */
    boolean mayEdit(Player player, Location location);
}
