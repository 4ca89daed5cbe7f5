/*
 * Manages snowfall display for each world and each player on every tick. In worlds it fully
 * controls, it takes over the world weather, saving the original in saved so restore can hand it
 * back. In limited worlds (zones or islands only), it leaves the weather alone and decides only
 * whether snow is shown. Each player then gets personal weather plus either a client-side snowy
 * biome projection or snow particles as a fallback. stormSnow marks worlds snowing only because of
 * a storm, so storm flags can hide that snow per player. applying is true while this class writes
 * world weather.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core.packet.ClientBiomesInterface;
import Brirotor.brirotor_core.visual.BlockPosition;

import at.brirotor.winter.WinterPlugin;
import at.brirotor.winter.WinterSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class WinterWeather implements AutoCloseable {
    /**
     * World weather captured before takeover, written back by restore.
     */
    private record Previous(boolean storm, boolean thunder, int weatherDuration, int thunderDuration, int clearDuration) {}

    private static final NamespacedKey SNOWY = NamespacedKey.minecraft("snowy_plains");
    private final WinterPlugin plugin;
    private final ClientBiomesInterface biomes;
    private final Map<UUID, Previous> saved = new HashMap<>();
    /**
     * Epoch milliseconds at which each world's next snow roll is due.
     */
    private final Map<UUID, Long> next = new HashMap<>();
    private final Map<UUID, Boolean> snowing = new HashMap<>();
    /**
     * Players whose weather was overridden here, so only those are reset.
     */
    private final Set<UUID> personal = new HashSet<>();
    /**
     * Players with an active biome projection, so unproject clears only those.
     */
    private final Set<UUID> projected = new HashSet<>();
    private final Set<UUID> stormSnow = new HashSet<>();
    private boolean applying;
    private boolean fallbackLogged;
    private boolean stormSnowDenied(Player player) {
        // True only when the world snows solely because of a storm and the storm flag denies
        // storms at the player.
        return stormSnow.contains(player.getWorld().getUID()) && !plugin.storms().allowedAt(player);
    }

    public WinterWeather(WinterPlugin plugin, ClientBiomesInterface biomes) {
        this.plugin = plugin; this.biomes = biomes;
    }

    public boolean applying() { return applying; }

    private record Pause(long until, UUID admin) {}
    private final Map<UUID, Pause> pauses = new HashMap<>();

    /** Hands the world's weather back and stops managing it for the given minutes;
     *  the admin is told when it resumes. */
    public void pause(World world, int minutes, UUID admin) {
        // Weather is handed back before the pause starts. The minutes are multiplied as a long, so
        // long pauses do not overflow.
        restore(world);
        pauses.put(world.getUID(), new Pause(System.currentTimeMillis() + minutes * 60_000L, admin));
    }

    private boolean paused(World world, long now) {
        Pause pause = pauses.get(world.getUID());
        if (pause == null) return false;
        // Expiry is noticed only on the next check. The resume message then goes to the admin if
        // online, otherwise to the console.
        if (now < pause.until()) return true;
        pauses.remove(world.getUID());
        CommandSender sender = pause.admin() == null ? Bukkit.getConsoleSender()
                : Bukkit.getPlayer(pause.admin());
        plugin.lang().send(sender == null ? Bukkit.getConsoleSender() : sender,
                "weather-resumed", "world", world.getName());
        return false;
    }

    public boolean owns(World world) { return saved.containsKey(world.getUID()); }

    public static WeatherType personalWeather(boolean limited, boolean inside, boolean snowing) {
        // Returns DOWNFALL only in a limited world for a winter player while it snows. Otherwise
        // null means no override.
        return limited && inside && snowing ? WeatherType.DOWNFALL : null;
    }

    public boolean snowingFor(Player player) {
        World world = player.getWorld();
        if (stormSnowDenied(player)) return false;
        // In an unlimited world the real weather decides, except in no-winter spots.
        if (!limited(world)) return world.hasStorm() && !plugin.noWinterAt(player);
        return plugin.winterAt(player) && snowing.getOrDefault(world.getUID(), false);
    }

    /** Winter is limited to zones or islands here, so the world's own weather is left alone
     *  and snow is shown per player. */
    private boolean limited(World world) {
        // && binds before ||, so an islands-only world is limited even without zones.
        return plugin.zones() != null && plugin.zones().limiting(world.getUID()) || plugin.islandsOnly(world);
    }

    public void tick() {
        long now = System.currentTimeMillis();
        WinterSettings settings = plugin.settings();
        Set<UUID> particleFallback = new HashSet<>();
        // Namespaced keys are compared lowercase, plain biome names uppercase.
        Set<String> excludedBiomes = settings.excludedBiomes().stream()
                .map(key -> key.contains(":") ? key.toLowerCase(Locale.ROOT) : key.toUpperCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());

        for (World world : Bukkit.getWorlds()) {
            UUID id = world.getUID();
            // When paused, with weather disabled or in an uncontrolled world, the weather is
            // handed back and all snow state for the world is dropped.
            if (paused(world, now) || !settings.weather() || !plugin.controls(world)) {
                restore(world); stormSnow.remove(id); snowing.remove(id); next.remove(id); continue;
            }
            boolean forced = plugin.storms() != null && plugin.storms().active(world).isPresent();
            boolean limited = limited(world);
            // computeIfAbsent captures the original weather only on first takeover, so later ticks
            // never overwrite it with managed values.
            if (limited) restore(world); else { saved.computeIfAbsent(id, k -> new Previous(
                    world.hasStorm(), world.isThundering(), world.getWeatherDuration(),
                    world.getThunderDuration(), world.getClearWeatherDuration())); }

            boolean current = snowing.getOrDefault(id, false);
            // If the storm force ended, the next roll is cleared so snow is rerolled on this tick.
            if (!forced && stormSnow.remove(id)) next.remove(id); // force ended: reevaluate at once
            // The world waits for its next roll, except that a forced storm starts snowing at once
            // if it is not snowing already.
            if (now < next.getOrDefault(id, 0L) && (!forced || current)) continue;
            // Ordinary snow is rolled only when due, with chance snowChance × intensity, and
            // islands-only worlds count as intensity 1.0. Example: 0.4 × 0.5 = 0.2. A forced early
            // start counts as storm-only snow.
            boolean ordinarySnow = now >= next.getOrDefault(id, 0L) && Math.random() < settings.snowChance()
                    * (plugin.locals() == null ? plugin.season().intensity()
                    : Math.max(plugin.worldIntensity(world), plugin.islandsOnly(world) ? 1.0 : 0.0));
            // Remember worlds that only snow because of a storm, so storm flags can deny it per player.
            if (forced && !ordinarySnow) stormSnow.add(id);
            else stormSnow.remove(id);
            current = forced || ordinarySnow;
            snowing.put(id, current);
            next.put(id, now + settings.weatherSeconds() * 1000L);
            if (limited) continue; // limited worlds keep their own weather
            applying = true;
            try {
                world.setStorm(current); world.setThundering(false);
                // Weather durations are set 40 ticks longer than the roll interval, so the managed
                // state outlasts the next roll. For example, 60 s gives 1,240 ticks. Clear
                // duration is 0 while snowing.
                world.setWeatherDuration(settings.weatherSeconds() * 20 + 40);
                world.setClearWeatherDuration(current ? 0 : settings.weatherSeconds() * 20 + 40);
            } finally { applying = false; }
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld();
            UUID pid = player.getUniqueId();
            // Pauses are already expired by paused() in the loop above, so containsKey sees only
            // live ones.
            boolean active = settings.weather() && plugin.controls(world) && !pauses.containsKey(world.getUID());
            boolean limited = active && limited(world);
            boolean blizzard = active && plugin.blizzardAt(player).isPresent();
            WeatherType personalWeather = active ? personalWeather(limited, plugin.winterAt(player),
                    blizzard || snowing.getOrDefault(world.getUID(), false)) : null;
            // A blizzard forces downfall in unlimited worlds whatever the roll decided.
            if (blizzard && !limited) personalWeather = WeatherType.DOWNFALL;
            boolean noWinterHere = active && !limited && plugin.noWinterAt(player);
            // In unlimited worlds, no-winter spots override everything with clear weather.
            if (noWinterHere) personalWeather = WeatherType.CLEAR;
            if (active && (!limited || personalWeather != null) && stormSnowDenied(player))
                personalWeather = limited ? null : WeatherType.CLEAR;
            if (personalWeather != null) {
                // Weather is set only when it changes, to avoid resending it every tick.
                if (player.getPlayerWeather() != personalWeather) player.setPlayerWeather(personalWeather);
                personal.add(pid);
            } else if (personal.remove(pid)) player.resetPlayerWeather();
            if (!active || noWinterHere) {
                biomes.clear(plugin.owner(), player);
                unproject(player);
                continue;
            }
            if (limited) {
                biomes.clear(plugin.owner(), player);
                if (!settings.packetSnow()) { unproject(player);
                    if (plugin.winterAt(player)) particleFallback.add(pid); continue; }
                Location loc = player.getLocation();
                // The highest block is read only in loaded chunks, otherwise the player's Y is
                // used. The lower of the two becomes the projection base.
                int ground = world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)
                        ? world.getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ()) : loc.getBlockY();
                // Project snowy biome cells for the winter circles around the player.
                List<SnowZones.Spot> circles = plugin.locals() == null
                        ? List.copyOf(plugin.zones().spots().values())
                        : plugin.locals().winterCircles(world.getUID());
                List<SnowZones.Cell> cells = SnowZones.projection(circles, world.getUID(),
                        loc.getX(), loc.getZ(), Math.min(ground, loc.getBlockY()),
                        world.getMinHeight(), world.getMaxHeight());
                // With no cells in range, any earlier overlay is removed.
                if (cells.isEmpty()) { unproject(player); continue; }
                Map<BlockPosition, NamespacedKey> overlay = new HashMap<>();
                for (SnowZones.Cell cell : cells) overlay.put(new BlockPosition(cell.x(), cell.y(), cell.z()), SNOWY);
                // Only a successful projection is recorded, so unproject later clears only real
                // overlays.
                if (biomes.project(plugin.owner(), player, overlay)) projected.add(pid);
                else {
                    // Projection failed: fall back to particles for winter players.
                    if (plugin.winterAt(player)) particleFallback.add(pid);
                }
                continue;
            }
            // In unlimited worlds, any projection left over from a limited state is removed.
            unproject(player);
            if (settings.packetSnow()) {
                if (!biomes.snow(plugin.owner(), player, excludedBiomes)) {
                    particleFallback.add(pid);
                    // Logged once per instance.
                    if (!fallbackLogged) {
                        plugin.getLogger().info("Client biome snow unavailable; using snow particles when weather.warm-biome-particles is enabled.");
                        fallbackLogged = true;
                    }
                }
            } else {
                biomes.clear(plugin.owner(), player);
                particleFallback.add(pid);
            }
        }

        // Particles go only to fallback players who currently see snow.
        if (!settings.particles()) return;
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!particleFallback.contains(player.getUniqueId()) || !snowingFor(player)) continue;
            // The counter rises before the checks below, so skipped players still use up one of
            // the 64 slots.
            if (count++ >= 64) break;
            World world = player.getWorld();
            Location feet = player.getLocation();
            int x = feet.getBlockX(); int z = feet.getBlockZ();
            if (!world.isChunkLoaded(x >> 4, z >> 4) || settings.excludedBiomes()
                    .contains(BiomeKeys.key(feet.getBlock().getBiome()))
                    || world.getHighestBlockYAt(x, z) > feet.getY() + 1) continue;
            player.spawnParticle(Particle.SNOWFLAKE, feet.clone().add(0, 5, 0), 24, 5.0, 3.0, 5.0, 0.025);
        }
    }

    private void unproject(Player player) {
        if (projected.remove(player.getUniqueId())) biomes.clearProjection(plugin.owner(), player);
    }

    private void restore(World world) {
        Previous old = saved.remove(world.getUID());
        if (old == null) return;
        // Does nothing for worlds that were never taken over. Otherwise it also clears the roll
        // schedule and the snowing state.
        next.remove(world.getUID()); snowing.remove(world.getUID());
        applying = true;
        try {
            world.setStorm(old.storm()); world.setThundering(old.thunder());
            world.setWeatherDuration(old.weatherDuration()); world.setThunderDuration(old.thunderDuration());
            world.setClearWeatherDuration(old.clearDuration());
        } finally { applying = false; }
    }

    @Override
    public void close() {
        // Iterates over a copy because restore removes entries from saved.
        for (UUID id : List.copyOf(saved.keySet())) {
            World world = Bukkit.getWorld(id);
            if (world != null) restore(world);
        }
        // Resets personal weather for online players, clears all tracking, and releases the biome
        // interface for this plugin.
        for (UUID id : personal) { Player p = Bukkit.getPlayer(id); if (p != null) p.resetPlayerWeather(); }
        stormSnow.clear(); personal.clear(); projected.clear(); saved.clear(); next.clear();
        snowing.clear(); biomes.release(plugin.owner());
    }
}
