/*
 * Tracks a cold level and a warmth reserve for each player and advances both for every online
 * player on each tick() call. Each tick first drops reserves whose reconnect grace has run out. It
 * then checks whether the player may be chilled at all and classifies their exposure from nearby
 * blocks and the sky. Rate, reserve and current level go through ColdModel and WarmthReserve to
 * give the next level, which drives the platform's freeze ticks; these stay locked while a level
 * is stored and are unlocked by clearCold. ate, chill, disconnected and release change the same
 * maps between ticks, and close releases everyone.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core.compat.PlatformCompatInterface;

import at.brirotor.winter.WinterFlags;
import at.brirotor.winter.WinterPlugin;
import at.brirotor.winter.season.SeasonCalendar;
import at.brirotor.winter.season.SeasonClock;
import at.brirotor.winter.season.SeasonRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class WinterCold implements AutoCloseable {
    /**
     * Seconds of elapsed time charged to the reserve and cold level for each tick() call.
     */
    static final double SECONDS_PER_TICK = 0.5;

    private final WinterPlugin plugin;
    private final PlatformCompatInterface platform;
    /**
     * Cold level per player; tick and ate only store positive values, and a missing entry reads as
     * zero.
     */
    private final Map<UUID, Double> levels = new HashMap<>();
    /**
     * Warmth reserve per player, compared against plugin.reserve().durationSeconds(); kept only
     * while positive, and kept across a disconnect until its deadline in disconnected passes.
     */
    private final Map<UUID, Double> reserves = new HashMap<>();
    /**
     * Players already shown cold-warning during the current spell; cleared by clearCold or when
     * food drops the level below 0.5, so the warning fires once per spell.
     */
    private final Set<UUID> warned = new HashSet<>();
    /**
     * Players who got cold-warming while in WARM exposure; leaving WARM removes them, so
     * recovery-complete only follows an uninterrupted warm-up.
     */
    private final Set<UUID> recovering = new HashSet<>();
    /**
     * Epoch-millisecond deadline after which a disconnected player's reserve is discarded.
     */
    private final Map<UUID, Long> disconnected = new HashMap<>();
    /**
     * Call counter used to stagger breath particles between players.
     */
    private int ticks;

    public WinterCold(WinterPlugin plugin, PlatformCompatInterface platform) {
        this.plugin = plugin;
        this.platform = platform;
    }

    /**
     * Runs before any player is processed, so a reserve whose deadline already passed is gone even
     * if its owner has just reconnected.
     */
    public void tick() {
        ColdModel.Settings settings = plugin.cold();
        ticks++;
        long now = System.currentTimeMillis();
        // Drop the warmth reserve of players whose reconnect grace period has run out.
        disconnected.entrySet()
                .removeIf(
                        entry -> {
                            if (now < entry.getValue()) return false;
                            reserves.remove(entry.getKey());
                            return true;
                        });
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // Being online again cancels the pending expiry, so a reconnect within the grace
            // period keeps the reserve.
            disconnected.remove(id);
            double level = levels.getOrDefault(id, 0d);
            World world = player.getWorld();
            SeasonRules.Local here = local(player);
            BlizzardZones.Zone blizzard =
                    plugin.blizzardAt(player).orElse(null);
            // Cold applies only with the feature on, in winter, where the local season is cold and
            // not in THAW, to living survival or adventure players outside powder snow and outside
            // excluded biomes.
            boolean eligible =
                    settings.enabled()
                            && plugin.winterAt(player)
                            && here.cold()
                            && !"THAW".equals(here.phase())
                            && !player.isDead()
                            && !inPowderSnow(player)
                            && (player.getGameMode() == GameMode.SURVIVAL
                                    || player.getGameMode() == GameMode.ADVENTURE)
                            && !plugin.settings()
                                    .excludedBiomes()
                                    .contains(BiomeKeys.key(player.getLocation().getBlock().getBiome()));
            // Ineligible or flag-denied players lose both cold and reserve at once instead of
            // thawing gradually.
            if (!eligible || !plugin.flags().allowed(WinterFlags.Key.COLD, player, player.getLocation(), false)) {
                release(player);
                continue;
            }
            ColdModel.Exposure exposure = exposure(player, settings);
            // Base rate per second from exposure, seasonal strength (intensity times
            // coldStrength), night, snowfall, water and clothing protection.
            double rate = ColdModel.perSecond(
                    exposure,
                    settings,
                    here.intensity() * here.coldStrength(),
                    ColdModel.night(world.getTime()),
                    plugin.snowingAt(player),
                    player.isInWater(),
                    ColdModel.protection(leather(player), handWarmer(player, settings)));
            // Storm and blizzard multipliers apply only to a positive rate while OUTSIDE, so they
            // never scale warming or sheltered rates.
            if (exposure == ColdModel.Exposure.OUTSIDE && rate > 0 && plugin.storms() != null)
                rate *= plugin.storms().coldFactor(player);
            if (exposure == ColdModel.Exposure.OUTSIDE && rate > 0 && blizzard != null)
                rate *= blizzard.strength().coldFactor();
            // A damaging blizzard enables damage only in the copy passed to freezeTicks below; the
            // shared settings object stays unchanged.
            ColdModel.Settings shown = blizzard != null && blizzard.strength().damage() && !settings.damage()
                    ? withDamage(settings)
                    : settings;
            // Reserve before the step, kept to detect the tick on which it fills or empties.
            double stored = reserve(id);
            WarmthReserve.Step step = WarmthReserve.step(
                    stored, level, exposure, rate, SECONDS_PER_TICK, plugin.reserve());
            // Non-positive reserves are removed so reserve() falls back to 0.
            if (step.reserve() > 0) reserves.put(id, step.reserve());
            else reserves.remove(id);
            if (settings.warnings() && plugin.reserve().enabled()) {
                // With a 30 s duration, going from 29.8 to 30.3 sends warmth-ready with ceil(30.3)
                // = 31 seconds; warmth-empty fires only when a positive reserve reaches exactly
                // zero.
                if (stored < plugin.reserve().durationSeconds()
                        && step.reserve() >= plugin.reserve().durationSeconds())
                    plugin.lang()
                            .actionBar(
                                    player,
                                    "warmth-ready",
                                    "seconds",
                                    (int) Math.ceil(step.reserve()));
                else if (stored > 0 && step.reserve() == 0)
                    plugin.lang().actionBar(player, "warmth-empty");
            }
            double next = step.cold();
            // Any exposure other than WARM ends a recovery in progress without the completion
            // message.
            if (exposure != ColdModel.Exposure.WARM) recovering.remove(id);
            // Zero ends the spell; recovery-complete needs an active recovery, and clearCold runs
            // only if a level existed before this tick.
            if (next <= 0) {
                if (recovering.remove(id) && settings.warnings())
                    plugin.lang().actionBar(player, "recovery-complete");
                if (level > 0) clearCold(player);
                continue;
            }
            levels.put(id, next);
            // The lock is held for as long as a level exists and is released in clearCold.
            platform.lockFreezeTicks(player, true);
            platform.setFreezeTicks(player, ColdModel.freezeTicks(next, shown));
            if (settings.warnings()) {
                // warned.add is false on repeats, so cold-warning shows once at level 0.5 or more;
                // otherwise the first warm tick after cold shows cold-warming once.
                if (next >= 0.5 && warned.add(id)) plugin.lang().actionBar(player, "cold-warning");
                else if (exposure == ColdModel.Exposure.WARM && level > 0 && recovering.add(id))
                    plugin.lang().actionBar(player, "cold-warming");
            }
            // Breath needs level 0.15 or more and shows on one call in four per player; the UUID
            // hash offsets players from each other, and floorMod keeps a negative hash in 0..3.
            if (settings.breath() && next >= 0.15 && Math.floorMod(ticks + id.hashCode(), 4) == 0) {
                // Places the cloud 0.35 blocks ahead of the eyes along the look direction and 0.12
                // below them.
                Location mouth = player.getEyeLocation()
                        .add(player.getLocation().getDirection().multiply(0.35))
                        .add(0, -0.12, 0);
                world.spawnParticle(Particle.CLOUD, mouth, 2, 0.03, 0.02, 0.03, 0.006);
            }
        }
    }

    /**
     * Prefers the local rules at the player's position; otherwise builds a winter fallback that
     * carries the global intensity, or 0 with no season, in both intensity slots, and the global
     * phase, or OFF.
     */
    private SeasonRules.Local local(Player player) {
        if (plugin.locals() != null) {
            SeasonRules.Local local = plugin.localAt(player.getLocation());
            if (local != null) return local;
        }
        SeasonCalendar.State global = plugin.season();
        double intensity = global == null ? 0 : global.intensity();
        return new SeasonRules.Local(
                SeasonClock.Season.WINTER,
                0.5,
                intensity,
                global == null ? "OFF" : global.phase(),
                false,
                intensity,
                true,
                1);
    }

    /**
     * Copies every field in constructor order with damage forced on, so a new Settings field must
     * be added here too.
     */
    static ColdModel.Settings withDamage(ColdModel.Settings settings) {
        return new ColdModel.Settings(
                settings.enabled(),
                settings.maxFrost(),
                true,
                settings.warmRadius(),
                settings.minutesToFreeze(),
                settings.breath(),
                settings.warnings(),
                settings.warmFood(),
                settings.handWarmers());
    }

    /**
     * WARM if ColdModel.warms accepts any block within warmRadius horizontally and two blocks
     * vertically, a (2r+1)×(2r+1)×5 box, e.g. radius 3 checks 7×7×5 = 245 blocks; otherwise
     * OUTSIDE when nothing motion-blocking is above eye level and sky light there is at least 12,
     * else SHELTERED.
     */
    static ColdModel.Exposure exposure(Player player, ColdModel.Settings settings) {
        Location origin = player.getLocation();
        World world = player.getWorld();
        int r = settings.warmRadius();
        int x = origin.getBlockX(), y = origin.getBlockY(), z = origin.getBlockZ();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                // Unloaded chunks are skipped rather than loaded, so heat sources in them don't
                // count.
                if (!world.isChunkLoaded((x + dx) >> 4, (z + dz) >> 4)) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    int by = y + dy;
                    // Heights outside the world are skipped before getBlockAt.
                    if (by < world.getMinHeight() || by >= world.getMaxHeight()) continue;
                    Block block = world.getBlockAt(x + dx, by, z + dz);
                    Material material = block.getType();
                    // Air and common terrain are skipped before block data is read, keeping the
                    // scan cheap.
                    if (material.isAir()
                            || material == Material.STONE
                            || material == Material.DIRT
                            || material == Material.GRASS_BLOCK) continue;
                    // Blocks that are not Lightable pass as unlit.
                    boolean lit = block.getBlockData() instanceof Lightable light && light.isLit();
                    if (ColdModel.warms(material, lit)) return ColdModel.Exposure.WARM;
                }
            }
        // Checks both the feet and the eye block.
        return world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING) <= player.getEyeLocation().getBlockY()
                        && player.getEyeLocation().getBlock().getLightFromSky() >= 12
                ? ColdModel.Exposure.OUTSIDE
                : ColdModel.Exposure.SHELTERED;
    }

    private static boolean inPowderSnow(Player player) {
        return player.getLocation().getBlock().getType() == Material.POWDER_SNOW
                || player.getEyeLocation().getBlock().getType() == Material.POWDER_SNOW;
    }

    /**
     * Counts worn leather armour pieces, 0 to 4; empty slots may be null.
     */
    static int leather(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getArmorContents())
            if (item != null)
                switch (item.getType()) {
                    case LEATHER_HELMET,
                            LEATHER_CHESTPLATE,
                            LEATHER_LEGGINGS,
                            LEATHER_BOOTS ->
                    count++;
                    default -> {}
                }
        return count;
    }

    /**
     * A configured item in either hand counts; an empty list short-circuits to false.
     */
    static boolean handWarmer(Player player, ColdModel.Settings settings) {
        if (settings.handWarmers().isEmpty()) return false;
        return settings.handWarmers().contains(player.getInventory().getItemInMainHand().getType())
                || settings.handWarmers()
                        .contains(player.getInventory().getItemInOffHand().getType());
    }

    public double reserve(UUID player) {
        return reserves.getOrDefault(player, 0d);
    }

    public int protection(Player player) {
        return ColdModel.protection(leather(player), handWarmer(player, plugin.cold()));
    }

    public double level(UUID player) {
        return levels.getOrDefault(player, 0d);
    }

    /**
     * Food only affects players who already have a stored level, and a flag denial releases them
     * instead. Falling to zero clears the spell; otherwise dropping below 0.5 re-arms the cold
     * warning. Freeze ticks use the base settings, and the next tick recomputes them.
     */
    public void ate(Player player, Material food) {
        ColdModel.Settings settings = plugin.cold();
        UUID id = player.getUniqueId();
        Double level = levels.get(id);
        if (level == null
                || !settings.enabled()
                || settings.warmFood() <= 0
                || !ColdModel.warmFood(food)) return;
        if (!plugin.flags().allowed(WinterFlags.Key.COLD, player, player.getLocation(), false)) {
            release(player);
            return;
        }
        double next = ColdModel.afterFood(level, food, settings);
        if (next <= 0) clearCold(player);
        else {
            levels.put(id, next);
            platform.setFreezeTicks(player, ColdModel.freezeTicks(next, settings));
            if (next < 0.5) warned.remove(id);
        }
        if (settings.warnings()) plugin.lang().actionBar(player, "cold-food");
    }

    /**
     * Adds a one-off amount of cold under the same season and game-mode checks as tick; freeze
     * ticks are left for the next tick to apply.
     */
    public void chill(Player player, double amount) {
        ColdModel.Settings settings = plugin.cold();
        SeasonRules.Local here = local(player);
        if (!settings.enabled()
                || amount <= 0
                || !plugin.winterAt(player)
                || !here.cold()
                || "THAW".equals(here.phase())
                || inPowderSnow(player)
                || (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE)) return;
        UUID id = player.getUniqueId();
        if (!plugin.flags().allowed(WinterFlags.Key.COLD, player, player.getLocation(), false)) return;
        // Each leather piece removes a quarter of the gain, e.g. 0.2 with two pieces gives 0.1;
        // four pieces give 0 and the method returns.
        double gain = amount * Math.max(0, 1 - 0.25 * leather(player));
        if (gain <= 0) return;
        levels.put(id, ColdModel.step(levels.getOrDefault(id, 0d), gain, 1));
    }

    /**
     * Only players holding a reserve get a five-minute deadline (5 × 60000 ms); cold is cleared at
     * once either way.
     */
    public void disconnected(Player player) {
        UUID id = player.getUniqueId();
        if (reserves.containsKey(id)) disconnected.put(id, System.currentTimeMillis() + 5L * 60_000L);
        clearCold(player);
    }

    public void release(Player player) {
        reserves.remove(player.getUniqueId());
        clearCold(player);
    }

    /**
     * Freeze ticks are only reset and unlocked when a level was stored.
     */
    private void clearCold(Player player) {
        UUID id = player.getUniqueId();
        if (levels.remove(id) != null) {
            platform.setFreezeTicks(player, 0);
            platform.lockFreezeTicks(player, false);
        }
        warned.remove(id);
        recovering.remove(id);
    }

    /**
     * Releases online players so their freeze ticks are reset and unlocked, then empties every
     * map, including entries for offline players.
     */
    @Override
    public void close() {
        for (Player player : Bukkit.getOnlinePlayers()) release(player);
        levels.clear();
        warned.clear();
        reserves.clear();
        recovering.clear();
        disconnected.clear();
    }
}
