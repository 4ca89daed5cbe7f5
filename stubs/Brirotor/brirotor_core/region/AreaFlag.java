/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A registered area flag, keyed "<owner-lowercase>:<id>": allowed where no region sets it to
 * false (the smallest region that sets it decides). Player checks pass for holders of
 * brirotor_core.flags.bypass; allowedOrTell also tells the player which flag refused.
 */
package Brirotor.brirotor_core.region;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class AreaFlag {
    public static final String BYPASS = "brirotor_core.flags.bypass";

    public enum Kind { WORLD, PLAYER }

    private final RegionService regions;
    private final String key;
    private final Kind kind;
    private final String nameRef;
    private final String descRef;

    AreaFlag(RegionService regions, String key, Kind kind, String nameRef, String descRef) {
        this.regions = regions;
        this.key = key;
        this.kind = kind;
        this.nameRef = nameRef;
        this.descRef = descRef;
    }

    public boolean allowed(Location location) {
        return regions.flag(location, key, true);
    }

    public boolean allowed(Player player, Location location) {
        return player.hasPermission(BYPASS) || allowed(location);
    }

    public boolean allowedOrTell(Player player, Location location) {
        if (allowed(player, location)) return true;
        player.sendMessage(Component.text("Not allowed here: ", NamedTextColor.RED)
                .append(Component.translatable(nameRef == null ? key : nameRef)));
        return false;
    }
}
