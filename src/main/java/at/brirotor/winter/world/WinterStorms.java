/*
 * Runs a per-world storm cycle for controlled overworlds during winter. Each tick it either clears
 * a world's forecast or plans the next storm, warns once before the storm starts, and applies snow
 * particles and darkness to exposed players while the storm runs. Forecasts are stored through the
 * plugin state by schedule, which changes the in-memory map only after storage succeeds. The
 * warned, started, visitors and exposed sets track each world and player and are reset when a
 * storm ends or is dropped. coldFactor lets cold code scale its damage for players caught in a
 * running storm.
 */
package at.brirotor.winter.world;

import at.brirotor.winter.WinterFlags;
import at.brirotor.winter.WinterPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class WinterStorms {
    private final WinterPlugin plugin;

    public enum Kind { SNOWSTORM, BLIZZARD;
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    public record Options(boolean enabled, int minGapMinutes, int maxGapMinutes, int warningMinutes,
                          int durationMinutes, double blizzardChance, double snowstormCold, double blizzardCold,
                          boolean darkness) {
        public static Options read(FileConfiguration config) {
            // The minimum gap is clamped to 5..1440 minutes, and the maximum is then clamped to
            // min..2880, so it is never below the minimum and the random range in plan is never
            // negative. For example, min 60 with a configured max of 30 gives max 60.
            int min = Math.clamp(config.getInt("storms.min-gap-minutes", 60), 5, 24 * 60);
            return new Options(config.getBoolean("storms.enabled", true), min,
                    Math.clamp(config.getInt("storms.max-gap-minutes", 150), min, 24 * 120),
                    Math.clamp(config.getInt("storms.warning-minutes", 2), 0, 30),
                    Math.clamp(config.getInt("storms.duration-minutes", 6), 1, 60),
                    Math.clamp(config.getDouble("storms.blizzard-chance", 0.35), 0.0, 1.0),
                    Math.clamp(config.getDouble("storms.snowstorm-cold", 1.6), 1.0, 5.0),
                    Math.clamp(config.getDouble("storms.blizzard-cold", 2.5), 1.0, 5.0),
                    config.getBoolean("storms.darkness", true));
        }
    }

    /**
     * All times are epoch milliseconds. warnAt lies warningMinutes before start, and running is
     * the half-open range [start, end).
     */
    public record Storm(Kind kind, long warnAt, long start, long end) {
        boolean running(long now) { return now >= start && now < end; }
    }

    /**
     * Returns null when storms are disabled or intensity is not positive. The gap is drawn
     * uniformly between min and max minutes and divided by intensity clamped to 0.25..1, so weak
     * winter stretches the wait up to four times. Example: a gap of 100 minutes at intensity 0.5
     * starts 200 minutes (12,000,000 ms) from now, with blizzard chance 0.35 × 0.5 = 0.175.
     */
    public static Storm plan(long now, Options o, double intensity, Random random) {
        if (!o.enabled() || intensity <= 0.0) return null;
        double gap = o.minGapMinutes() + random.nextDouble() * (o.maxGapMinutes() - o.minGapMinutes());
        long start = now + Math.round((gap / Math.clamp(intensity, 0.25, 1.0)) * 60_000L);
        Kind kind = random.nextDouble() < o.blizzardChance() * Math.clamp(intensity, 0.0, 1.0)
                ? Kind.BLIZZARD : Kind.SNOWSTORM;
        return new Storm(kind, start - o.warningMinutes() * 60_000L, start,
                start + o.durationMinutes() * 60_000L);
    }

    /**
     * A null kind means no storm, and the neutral factor 1.0 is returned.
     */
    public static double coldFactor(Kind kind, Options o) {
        return kind == null ? 1.0 : kind == Kind.BLIZZARD ? o.blizzardCold() : o.snowstormCold();
    }

    private final Random random = new Random();
    private final Map<UUID, Storm> storms = new HashMap<>();
    private final Set<UUID> warned = new HashSet<>();
    // Worlds whose storm already announced itself; ends only ring for these.
    private final Set<UUID> started = new HashSet<>();
    private Options options;
    private final Set<UUID> exposed = new HashSet<>();
    private final Map<UUID, Set<UUID>> visitors = new HashMap<>();
    private int seconds;

    public WinterStorms(WinterPlugin plugin) {
        this.plugin = plugin;
        options = Options.read(plugin.runtimeConfig());
        // Restores persisted forecasts. warned and started start out empty, so a restored storm
        // that is inside its warning window warns again on the next tick.
        if (plugin.state() != null) storms.putAll(plugin.state().data().forecasts);
    }

    /**
     * Persists first. If persisting throws, the failure is reported and the in-memory map is left
     * as it was. A null storm clears the forecast.
     */
    private void schedule(UUID world, Storm storm) {
        try {
            if (plugin.state() != null) plugin.state().forecast(world, storm);
        } catch (RuntimeException failure) { plugin.storageFailure(failure); return; }
        if (storm == null) storms.remove(world); else storms.put(world, storm);
    }

    public Options options() { return options; }

    public Optional<Kind> active(World world) {
        Storm storm = storms.get(world.getUID());
        return storm != null && storm.running(System.currentTimeMillis())
                ? Optional.of(storm.kind()) : Optional.empty();
    }

    public Optional<Storm> planned(World world) { return Optional.ofNullable(storms.get(world.getUID())); }

    public double coldFactor(Player player) {
        Kind kind = active(player.getWorld()).orElse(null);
        // Returns 1.0 unless the world has a running storm and the storm flag allows storms at the
        // player's location.
        return kind != null && allowedAt(player) ? coldFactor(kind, options) : 1.0;
    }

    boolean allowedAt(Player player) {
        return plugin.flags().allowed(WinterFlags.Key.STORMS, null, player.getLocation(), false);
    }

    /**
     * Replaces any planned storm with one that starts now and has no warning window. It is marked
     * as warned so tick never warns for it. Visitors are forgotten, so every player receives the
     * start message again.
     */
    public void start(World world, Kind kind) {
        long now = System.currentTimeMillis();
        schedule(world.getUID(), new Storm(kind, now, now, now + options.durationMinutes() * 60_000L));
        forgetVisitors(world.getUID());
        warned.add(world.getUID());
        started.remove(world.getUID());
    }

    public boolean stop(World world) {
        Storm storm = storms.get(world.getUID());
        if (storm == null || !storm.running(System.currentTimeMillis())) return false;
        // Ends the storm by moving its end to now. The next tick then sees it as over, announces
        // the end if it had started, and plans the next storm.
        schedule(world.getUID(), new Storm(storm.kind(), storm.warnAt(), storm.start(), System.currentTimeMillis()));
        return true;
    }

    public void tick() {
        options = Options.read(plugin.runtimeConfig());
        // seconds counts calls, and effects uses it to rotate which players get particles.
        seconds++;
        long now = System.currentTimeMillis();
        for (World world : Bukkit.getWorlds()) {
            UUID id = world.getUID();
            // When locals exist, intensity and phase come from the world. Otherwise they come from
            // the global season.
            boolean hasLocals = plugin.locals() != null;
            double intensity = hasLocals ? plugin.worldIntensity(world) : plugin.season().intensity();
            boolean winter = options.enabled() && intensity > 0.0
                    && !"THAW".equals(hasLocals ? plugin.worldPhase(world) : plugin.season().phase());
            if (!winter || !plugin.controls(world) || world.getEnvironment() != World.Environment.NORMAL) {
                // Only worlds that still hold a forecast are cleared, so storage is not written on
                // every tick for worlds outside winter.
                if (storms.containsKey(id)) {
                    schedule(id, null);
                    warned.remove(id);
                    started.remove(id);
                    forgetVisitors(id);
                }
                continue;
            }
            Storm storm = storms.get(id);
            if (storm == null || now >= storm.end()) {
                // The storm is over or missing: drop its visitors and plan the next one.
                if (storm != null && started.remove(id)) tellWorld(world, "storm.ended", storm.kind());
                forgetVisitors(id); warned.remove(id); schedule(id, storm = plan(now, options, intensity, random));
                // A storage failure faulted the plugin; stop ticking.
                if (plugin.faulted()) return;
                // plan gave null because storms are disabled or intensity is zero. The world is
                // skipped until a later tick plans again.
                if (storm == null) { storms.remove(id); continue; }
            }
            // warned.add allows a single warning per storm. Minutes are rounded up: 61 s left
            // gives (61,000 + 59,999) / 60,000 = 2.
            if (now >= storm.warnAt() && now < storm.start() && warned.add(id)) {
                tellWorld(world, "storm.warning", storm.kind(), "minutes",
                        Math.max(1, (storm.start() - now + 59_999L) / 60_000L));
            }
            // Marking the world as started is what later enables the end announcement.
            if (storm.running(now)) { started.add(id); effects(world, storm.kind()); }
        }
    }

    private void effects(World world, Kind kind) {
        List<Player> players = new ArrayList<>(world.getPlayers());
        // Rotating by 64 × seconds cycles the 64 particle slots through the players when more than
        // 64 are present. For example, with 100 players and seconds = 1, the list rotates by 64.
        if (!players.isEmpty()) Collections.rotate(players, Math.floorMod(64L * seconds, players.size()));
        int shown = 0;
        Set<UUID> present = new HashSet<>();
        Set<UUID> previous = visitors.getOrDefault(world.getUID(), Set.of());
        for (Player player : players) {
            // Skip players outside winter, in excluded biomes or where storms are not allowed.
            if (!plugin.winterAt(player) || plugin.settings().excludedBiomes()
                    .contains(BiomeKeys.key(player.getLocation().getBlock().getBiome()))
                    || !allowedAt(player)) continue;
            UUID id = player.getUniqueId();
            present.add(id);
            // First contact with this storm: tell the player it started.
            if (!previous.contains(id)) {
                // The remaining time is rounded up to whole minutes, with a minimum of 1.
                long millis = storms.get(world.getUID()).end() - System.currentTimeMillis();
                plugin.lang().send(player, "storm.started", "kind",
                        plugin.lang().plain(player, "storm.kind." + kind.key()),
                        "minutes", Math.max(1, (millis + 59_999L) / 60_000L));
            }
            // Only exposed survival/adventure players get the shelter hint and the effects.
            if ((player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)
                    && WinterCold.exposure(player, plugin.cold()) == ColdModel.Exposure.OUTSIDE) {
                // exposed.add is true only on first exposure, so the shelter hint appears once
                // until the player shelters, leaves or changes game mode. The else branch resets
                // this state.
                if (exposed.add(id)) plugin.lang().actionBar(player, "storm.shelter",
                        "kind", plugin.lang().plain(player, "storm.kind." + kind.key()));
            } else { exposed.remove(id); continue; }
            // Opted-out players still get the hint but receive neither particles nor darkness.
            if (plugin.snowfall() != null && plugin.snowfall().optedOut(player)) continue;
            // Only the first 64 qualifying players get particles, but darkness below still applies
            // to everyone.
            if (shown++ < 64) {
                Location snowAt = player.getLocation().add(0, 1.5, 0);
                int count = kind == Kind.BLIZZARD ? 90 : 40;
                player.spawnParticle(Particle.SNOWFLAKE, snowAt, count, 4.0, 2.5, 4.0, 0.12);
                player.spawnParticle(Particle.WHITE_ASH, snowAt, count / 2, 3.0, 2.0, 3.0, 0.02);
            }
            if (kind == Kind.BLIZZARD && options.darkness()) {
                PotionEffect current = player.getPotionEffect(PotionEffectType.DARKNESS);
                // Darkness is topped up to 80 ticks only when it is missing or has fewer than 30
                // ticks left, instead of being reapplied on every call.
                if (current == null || current.getDuration() < 30)
                    player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0, true, false, false));
            }
        }
        // Forget exposure for players who left the storm.
        for (UUID id : previous) if (!present.contains(id)) exposed.remove(id);
        // present replaces the old visitors, so a player who stops qualifying counts as new later
        // and gets the start message again.
        visitors.put(world.getUID(), present);
    }

    /** Tells the world's winter players that a storm of the given kind ended. */
    public void announceEnd(World world, Kind kind) { tellWorld(world, "storm.ended", kind); }

    /** Sends a storm message to the world's winter players where storms are allowed. */
    private void tellWorld(World world, String key, Kind kind, Object... more) {
        for (Player player : world.getPlayers()) {
            if (!plugin.winterAt(player) || !allowedAt(player)) continue;
            // Arguments are "kind" and the localized kind name, followed by the caller's extra
            // key/value pairs.
            Object[] args = new Object[more.length + 2];
            args[0] = "kind"; args[1] = plugin.lang().plain(player, "storm.kind." + kind.key());
            System.arraycopy(more, 0, args, 2, more.length);
            plugin.lang().send(player, key, args);
            if (key.equals("storm.warning"))
                player.playSound(player.getLocation(), "minecraft:item.elytra.flying", 0.25f, 0.5f);
        }
    }

    /**
     * Drops the world's visitors and their exposure marks, so the next storm resends start
     * messages and shelter hints.
     */
    private void forgetVisitors(UUID world) {
        Set<UUID> previous = visitors.remove(world);
        if (previous != null) exposed.removeAll(previous);
    }

    /**
     * Clears memory only. Persisted forecasts are not touched.
     */
    public void close() { storms.clear(); warned.clear(); started.clear(); visitors.clear(); exposed.clear(); }
}
