/*
 * Applies blizzard zone weather to online players on each tick call: flakes and eye-level snow,
 * wind push, darkness and a wind sound inside a zone, plus a dust outline of nearby zone borders
 * for admins. A run counter staggers work, so edges and terrain buildup happen every second run
 * and sound every fourth. Zone lookup comes from BlizzardZones, exposure from WinterCold, and
 * every amount is derived from the zone's Strength.
 */
package at.brirotor.winter.world;

import at.brirotor.winter.WinterPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Drives the blizzard zones' per-player effects from one place. */
public final class BlizzardEffects {
    /**
     * Ticks one run stands for; flakesPerRun scales the per-second density by it.
     */
    public static final int PERIOD_TICKS = 10;

    /** How far from a zone's border a position may be for its edge to be shown (blocks). */
    static final int EDGE_RANGE = 48;

    private final WinterPlugin plugin;
    /**
     * Counts only runs that got past the early return, and drives the every-second and
     * every-fourth cadences.
     */
    private int runs;

    /** Builds effects bound to a plugin instance. */
    public BlizzardEffects(WinterPlugin plugin) {
        this.plugin = plugin;
    }

    /** Horizontal unit vector the wind blows toward when it comes from `fromDegrees`. */
    public static Vector windTo(double fromDegrees) {
        // Adding 180 turns the source bearing into a travel bearing: from 0 gives (0, 0, 1), and
        // from 90 gives (-1, 0, 0).
        double to = Math.toRadians(fromDegrees + 180);
        return new Vector(Math.sin(to), 0, -Math.cos(to));
    }

    /** Points on the zone's edge circle near a position, for the admin outline. */
    public static List<double[]> edgePoints(BlizzardZones.Zone zone, double x, double z, double reach, int max) {
        double distance = Math.hypot(x - zone.x(), z - zone.z());
        // Only positions within EDGE_RANGE blocks of the border, inside or outside it, get any
        // points.
        if (Math.abs(distance - zone.radius()) > EDGE_RANGE) return List.of();

        // About one point per 1.5 blocks of circumference, at least 8: radius 32 gives ceil(201.06
        // / 1.5) = 135 steps.
        int steps = Math.max(8, (int) Math.ceil(2 * Math.PI * zone.radius() / 1.5));
        List<double[]> out = new ArrayList<>();
        // Points are walked by angle from 0 and the loop stops at max, so a cap keeps the first
        // points in angle order, not the nearest ones.
        for (int index = 0; index < steps && out.size() < max; index++) {
            double angle = 2 * Math.PI * index / steps;
            double px = zone.x() + 0.5 + Math.cos(angle) * zone.radius();
            double pz = zone.z() + 0.5 + Math.sin(angle) * zone.radius();
            if (Math.hypot(px - x, pz - z) <= reach) out.add(new double[] {px, pz});
        }
        return out;
    }

    /** Applies this run's effects, spreading heavier work over slower cadences. */
    public void tick() {
        BlizzardZones zones = plugin.blizzards();
        if (zones == null || zones.zones().isEmpty() || plugin.faulted()) return;

        runs++;
        boolean second = runs % 2 == 0;
        boolean sound = runs % 4 == 0;
        Vector wind = windTo(plugin.settings().windBlown().from());
        // Thaw skips player weather and terrain buildup, but admins still see zone edges.
        boolean thaw = plugin.state() != null && plugin.state().data().thaw;

        for (Player player : Bukkit.getOnlinePlayers()) {
            Location location = player.getLocation();
            World world = player.getWorld();
            if (second && player.hasPermission("winter.admin")
                    && plugin.runtimeConfig().getBoolean("blizzard-zones.show-edges", true)) {
                showEdges(player, zones);
            }

            if (thaw || !plugin.settings().includes(world)) continue;
            Optional<Map.Entry<String, BlizzardZones.Zone>> found =
                    zones.at(world.getUID(), location.getX(), location.getY(), location.getZ());
            if (found.isEmpty()) continue;

            BlizzardZones.Strength strength = found.get().getValue().strength();
            boolean outside = WinterCold.exposure(player, plugin.cold()) == ColdModel.Exposure.OUTSIDE;
            // Players who opted out of snowfall get no flake particles.
            boolean flakes = plugin.snowfall() == null || !plugin.snowfall().optedOut(player);

            if (flakes && strength.density() > 0) {
                Location around = location.clone().add(0, 1.5, 0);
                // Density counts flakes per second; spawn a proportional batch
                // for this run's interval around the player.
                int count = strength.flakesPerRun(PERIOD_TICKS);
                player.spawnParticle(Particle.SNOWFLAKE, around, count, 5, 3, 5, 0.05 + 0.4 * strength.wind());
                player.spawnParticle(Particle.WHITE_ASH, around, count / 2, 4, 2, 4, 0.02);
            }

            // Needs the player outdoors as well as opted in; fog 0.4 gives 48 flakes placed 1.2
            // blocks along the view direction.
            if (outside && strength.eyeFlakes() > 0 && flakes) {
                // Heavy snow: a sheet of flakes just in front of the eyes.
                player.spawnParticle(Particle.SNOWFLAKE,
                        player.getEyeLocation().add(player.getLocation().getDirection().multiply(1.2)),
                        strength.eyeFlakes(), 0.9, 0.6, 0.9, 0.02);
            }

            // Push and darkness only reach outdoor players in survival or adventure mode.
            boolean exposedPlayer = outside
                    && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE);
            // Wind 0.5 adds 0.03 velocity per run in the wind direction; flying players and riders
            // are left alone.
            if (exposedPlayer && strength.push() > 0 && !player.isFlying() && player.getVehicle() == null) {
                player.setVelocity(player.getVelocity().add(wind.clone().multiply(strength.push())));
            }
            if (exposedPlayer && strength.darkens()) {
                PotionEffect current = player.getPotionEffect(PotionEffectType.DARKNESS);
                // Reapplies 80 ticks of darkness only when fewer than 30 remain, so it stays on
                // without restarting every run; it is ambient, with no particles or icon.
                if (current == null || current.getDuration() < 30) {
                    player.addPotionEffect(new PotionEffect(
                            PotionEffectType.DARKNESS, 80, 0, true, false, false));
                }
            }
            if (sound && outside && strength.sound() > 0) {
                // Volume is the zone's sound value, and pitch 0.6 plays the sound lower than
                // normal.
                player.playSound(location, "minecraft:item.elytra.flying",
                        (float) strength.sound(), 0.6f);
            }
        }

        if (second && !thaw && plugin.terrain() != null) {
            for (BlizzardZones.Zone zone : zones.zones().values()) {
                // Buildup runs for every zone whether or not players are near, but only where the
                // world is included and the centre chunk is loaded; x >> 4 turns a block
                // coordinate into a chunk coordinate.
                if (zone.strength().buildup() <= 0) continue;
                World world = Bukkit.getWorld(zone.world());
                if (world == null || !plugin.settings().includes(world)) continue;
                if (!world.isChunkLoaded(zone.x() >> 4, zone.z() >> 4)) continue;
                plugin.terrain().boost(zone, zone.strength().buildup());
            }
        }
    }

    /** Shows a viewer the zone borders near them in dust. */
    private void showEdges(Player player, BlizzardZones zones) {
        Location location = player.getLocation();
        UUID world = player.getWorld().getUID();
        for (BlizzardZones.Zone zone : zones.zones().values()) {
            if (!zone.world().equals(world)) continue;
            // Height follows the viewer one block up, clamped into the zone's span so the outline
            // stays on the column.
            double y = Math.clamp(location.getY() + 1, zone.minY(), zone.maxY() + 1);
            // Up to 96 points within 40 blocks of the viewer, each drawn as two dust particles
            // spread mostly vertically.
            for (double[] point : edgePoints(zone, location.getX(), location.getZ(), 40.0, 96)) {
                player.spawnParticle(Particle.DUST, point[0], y, point[1], 2,
                        0.1, 0.6, 0.1, 0, EDGE);
            }
        }
    }

    /** Ice-blue dust marking the zone border. */
    private static final Particle.DustOptions EDGE =
            new Particle.DustOptions(Color.fromRGB(0x78c8ff), 1.6f);
}
