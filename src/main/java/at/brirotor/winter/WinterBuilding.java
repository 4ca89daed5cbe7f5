/*
 * Runs the per-player build mode, in which a player switches on a snow-free area around themselves
 * that expires later. It also clears small snow-free halos around blocks the player places, breaks
 * or fills with a bucket. Area bookkeeping, limits and cooldowns are left to BuildAreas, and
 * clearing the snow itself is left to the plugin's terrain object, which may be absent. Build
 * permission comes either from the core's edit-ask permits or from the region "build" flag.
 * Results come back as Answer values that carry a message key and its placeholders.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core.region.RegionService;

import at.brirotor.winter.world.BuildAreas;
import at.brirotor.winter.world.ClearSweep;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

final class WinterBuilding {
    private final WinterPlugin plugin;
    private final API core;
    private final BuildAreas areas;

    WinterBuilding(WinterPlugin plugin, API core, BuildAreas areas) {
        this.plugin = plugin;
        this.core = core;
        this.areas = areas;
    }

    BuildAreas areas() {
        return areas;
    }

    boolean enabled() {
        return plugin.runtimeConfig().getBoolean("build-mode.enabled", true);
    }

    boolean available(Player player) {
        return enabled() && player.hasPermission(PERMISSION);
    }

    Answer toggle(Player player) {
        Optional<BuildAreas.Area> area = areas.area(player.getUniqueId());
        // Turns the area on when the player has none or when the current one is off.
        return set(player, area.isEmpty() || !area.get().on());
    }

    Answer set(Player player, boolean on) {
        if (!enabled()) return new Answer(false, "feature-off");
        UUID id = player.getUniqueId();
        if (!on) {
            Optional<BuildAreas.Area> stopped = areas.stop(id);
            // Stopping with no area reports changed=false, so the caller can tell that nothing was
            // switched off.
            if (stopped.isEmpty()) return new Answer(false, "build-off", "minutes", 0);
            return new Answer(true, "build-off", "minutes", stopped.get().minutesLeft(areas.now()));
        }
        Location location = player.getLocation();
        World world = player.getWorld();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        boolean unlimited = player.hasPermission(UNLIMITED);
        int radius = areas.settings().radius();
        BuildAreas.Permit permit = permit(player, world, x, y, z, radius);
        // Only the player's own column is checked here; BuildAreas receives the permit so it can
        // apply it to the rest of the circle.
        if (!permit.may(x, z)) return new Answer(false, "build-protected");
        BuildAreas.Started started = areas.start(id, world.getUID(), x, z, radius, unlimited, permit);
        return switch (started.outcome()) {
            case LIMIT -> new Answer(false, "build-limit", "max", areas.settings().maxAreas());
            case COOLDOWN -> new Answer(false, "build-cooldown", "seconds",
                    Math.max(1L, (started.waitMillis() + 999L) / 1000L));
            default -> {
                BuildAreas.Area area = started.area();
                plugin.lang().actionBar(player, "build-started", "radius", area.radius());
                long begun = System.nanoTime();
                // Without terrain the area is still recorded and build-on is still reported, but
                // no snow is cleared.
                if (plugin.terrain() != null) plugin.terrain().clearCircle(
                        new BuildAreas.Clear(area.world(), area.x(), area.z(), area.radius()), done -> {
                    Player online = Bukkit.getPlayer(id);
                    // The clearing finishes later, so the callback checks again that the player is
                    // online and still owns an area before it reports anything.
                    if (online == null || areas.area(id).isEmpty()) return;
                    double seconds = (System.nanoTime() - begun) / 1e9;
                    plugin.lang().actionBar(online, "build-cleared",
                            "blocks", done.changed(), "seconds", String.format(Locale.ROOT, "%.1f", seconds));
                    plugin.getLogger().fine("Snow-free area of " + online.getName() + ": "
                            + done.changed() + " positions in " + done.ticks() + " ticks");
                });
                yield new Answer(true, "build-on", "radius", area.radius());
            }
        };
    }

    void tick() {
        // Areas that have run out are removed by expire, and only owners who are still online are
        // told.
        for (BuildAreas.Area area : areas.expire()) {
            Player player = Bukkit.getPlayer(area.player());
            if (player != null) plugin.lang().actionBar(player, "build-ended");
        }
    }

    void left(Player player) {
        areas.left(player.getUniqueId());
    }

    void placed(Player player, Block block) {
        // With no terrain, placing a block triggers neither the under-block protection nor a halo.
        if (plugin.terrain() == null) return;
        if (plugin.switches().on(WinterSwitches.Feature.UNDER_BLOCKS)) plugin.terrain().keepUnder(block);
        halo(player, block);
    }

    void broke(Player player, Block block) {
        // Breaking snow or ice never creates a halo.
        if (block.getType() == Material.SNOW || block.getType() == Material.ICE) return;
        halo(player, block);
    }

    void bucket(Player player, Block block) {
        halo(player, block);
    }

    private void halo(Player player, Block block) {
        // The halo needs build mode, the halo switch, a player with the build permission and a
        // world the plugin controls.
        if (!enabled() || !plugin.switches().on(WinterSwitches.Feature.BUILD_HALO) || player == null
                || !player.hasPermission(PERMISSION) || !plugin.controls(block.getWorld())) return;
        World world = block.getWorld();
        // Only blocks near the surface get a snow-free halo.
        if (block.getY() < world.getHighestBlockYAt(block.getX(), block.getZ(),
                HeightMap.MOTION_BLOCKING) - SURFACE_DEPTH) return;
        // tell=true lets the flag check send the player a message when it refuses.
        if (!plugin.flags().allowed(WinterFlags.Key.BUILD_HALO, player, block.getLocation(), true)) return;
        int r = areas.settings().haloRadius();
        // The permit is passed as a supplier, so it is built only if BuildAreas decides a halo is
        // due; a null Clear means there is nothing to clear.
        Supplier<BuildAreas.Permit> permits = () -> permit(player, world,
                block.getX(), block.getY(), block.getZ(), r);
        BuildAreas.Clear clear = areas.halo(player.getUniqueId(), world.getUID(),
                block.getX(), block.getZ(), permits);
        if (clear != null && plugin.terrain() != null) plugin.terrain().clearCircle(clear, null);
    }

    BuildAreas.Permit permit(Player player, World world, int x, int y, int z, int radius) {
        try {
            // LinkageError is caught so that a core without the edit-ask classes falls back to the
            // region check below.
            if (CoreApi.has("edit-ask")) return EditPermits.of(plugin.owner(), core, player,
                    world, x, y, z, radius);
        } catch (LinkageError ignored) {
        }
        RegionService regions = core.area().regions();
        // Each column is tested at its block centre, at the starting y, against the "build" flag,
        // which defaults to allowed.
        return (px, pz) -> regions.flag(new Location(world, px + 0.5, y, pz + 0.5), "build", true);
    }

    WinterPlayerPanel.Build overview(Player player) {
        if (!available(player)) return null;
        Optional<BuildAreas.Area> area = areas.area(player.getUniqueId());
        // A player with no area sees it as off, with the configured radius and 0 minutes left.
        if (area.isEmpty()) return new WinterPlayerPanel.Build(false, areas.settings().radius(), 0);
        BuildAreas.Area a = area.get();
        return new WinterPlayerPanel.Build(a.on(), a.radius(), a.minutesLeft(areas.now()));
    }

    long cleared() {
        ClearSweep sweep = plugin.terrain() == null ? null : plugin.terrain().sweep();
        // Returns 0 when either the terrain or its sweep is missing.
        return sweep == null ? 0 : sweep.changedTotal();
    }

    static final String PERMISSION = "winter.build";
    static final String UNLIMITED = "winter.build.unlimited";
    static final int SURFACE_DEPTH = 3;

    /**
     * placeholders alternate name and value, for example "radius", 8.
     */
    record Answer(boolean changed, String key, Object... placeholders) {
    }
}
