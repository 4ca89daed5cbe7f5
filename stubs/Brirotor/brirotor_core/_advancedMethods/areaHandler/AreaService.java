/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The area hub over one RegionService and its AreaFlags.
 */
package Brirotor.brirotor_core._advancedMethods.areaHandler;

import Brirotor.brirotor_core.region.AreaFlags;
import Brirotor.brirotor_core.region.RegionService;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class AreaService implements AreaInterface {
    public static final String EDIT_BYPASS = "brirotor_core.edit.bypass";
    private final RegionService regions = new RegionService();
    private final AreaFlags flags = new AreaFlags(regions);

    @Override public RegionService regions() { return regions; }

    @Override public AreaFlags flags() { return flags; }

    @Override public boolean mayEdit(Player player, Location location) {
        return player.hasPermission(EDIT_BYPASS) || regions.flag(location, "build", true);
    }
}
