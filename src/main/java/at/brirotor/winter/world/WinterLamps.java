/*
 * Shows registered glass blocks as colour-cycling lamps through client-side block changes only,
 * leaving the server blocks as they are. Admins register lamps one at a time with toggle or as a
 * box through two select calls, and LampStore keeps them as string position keys. Each tick
 * collects lamps in loaded chunks, picks a colour from the coordinates and a step counter, and
 * sends the changes to nearby players. restore re-sends the real block when a lamp is removed or
 * animation stops, and chunk loads and block breaks prune keys whose block is no longer glass.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStage;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStages;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.winter.WinterFlags;
import at.brirotor.winter.WinterPlugin;
import at.brirotor.winter.storage.LampStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

public final class WinterLamps implements Listener {
    /**
     * Caps on stored lamps and on the block changes sent to one player per tick.
     */
    public static final int MAX_LAMPS = 4096, MAX_PER_PLAYER = 512;
    private static final Material[] COLOURS = {
        Material.RED_STAINED_GLASS,
        Material.LIME_STAINED_GLASS,
        Material.YELLOW_STAINED_GLASS,
        Material.LIGHT_BLUE_STAINED_GLASS,
        Material.ORANGE_STAINED_GLASS
    };

    private final WinterPlugin plugin;
    private final LampStore store;
    private long step;
    /**
     * Locations shown coloured on the last active tick; used to restore lamps once a flag starts
     * denying them or animation stops.
     */
    private final Set<Location> coloured = new HashSet<>();

    public WinterLamps(WinterPlugin plugin, LampStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Weighted coordinate sum plus step, so each lamp moves to the next colour every step and
     * neighbours differ; e.g. (1,2,3) at step 0 gives 31+34+39 = 104, 104 mod 5 = 4 (orange), and
     * at step 1 gives 0 (red). floorMod keeps negative coordinates in range.
     */
    public static int colour(int x, int y, int z, long step, int colours) {
        return (int) Math.floorMod(x * 31L + y * 17L + z * 13L + step, (long) colours);
    }

    /**
     * Plain glass, or any stained glass matched by enum name suffix.
     */
    public static boolean lampMaterial(Material material) {
        return material == Material.GLASS || material.name().endsWith("_STAINED_GLASS");
    }

    private static String key(Block b) {
        return LampStore.key(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * Config values are clamped, so a range of 500 becomes 128 and 2 becomes 8.
     */
    private double range() {
        return Math.clamp(
                plugin.runtimeConfig().getDouble("lamps.range", 48.0),
                8.0,
                128.0);
    }

    public int periodTicks() {
        return Math.clamp(
                plugin.runtimeConfig().getInt("lamps.period-ticks", 20), 5, 200);
    }

    /**
     * First corner of a pending box selection, with the mode it was taken in.
     */
    private record Corner(UUID world, int x, int y, int z, boolean add) {}

    private final Map<UUID, Corner> corners = new HashMap<>();

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        corners.remove(event.getPlayer().getUniqueId());
    }

    /**
     * First call stores a corner; a second call in the same mode and world completes the box,
     * while a mismatch restarts with this block as the new first corner. The pending corner is
     * removed before any check, so a rejected box needs two fresh selections.
     */
    public void select(Player player, boolean add) {
        if (!plugin.runtimeConfig().getBoolean("lamps.enabled", true)
                || !player.hasPermission("winter.admin")) return;
        Block target = player.getTargetBlockExact(16);
        if (target == null) {
            plugin.lang().send(player, "lamp-not-glass");
            return;
        }
        World world = target.getWorld();
        Corner first = corners.remove(player.getUniqueId());
        int x = target.getX(), y = target.getY(), z = target.getZ();
        if (first == null || first.add != add || !first.world.equals(world.getUID())) {
            corners.put(player.getUniqueId(), new Corner(world.getUID(), x, y, z, add));
            plugin.lang().send(player, "lamp-first");
            return;
        }
        long width = 1L + Math.abs(first.x - x),
                height = 1L + Math.abs(first.y - y),
                depth = 1L + Math.abs(first.z - z);
        // At most 256 blocks in total, e.g. 8×8×4 = 256 passes but 10×10×3 = 300 is refused.
        if (width > 256 || height > 256 || depth > 256 || width * height * depth > 256) {
            plugin.lang().send(player, "lamp-bounds");
            return;
        }
        Set<String> keys = new HashSet<>();
        List<Block> blocks = new ArrayList<>();
        for (int bx = Math.min(first.x, x); bx <= Math.max(first.x, x); bx++)
            for (int bz = Math.min(first.z, z); bz <= Math.max(first.z, z); bz++) {
                // An unloaded column aborts before the store is touched, so a box applies fully or
                // not at all.
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
                    plugin.lang().send(player, "lamp-bounds");
                    return;
                }
                for (int by = Math.min(first.y, y); by <= Math.max(first.y, y); by++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    String key = key(block);
                    // Adding picks unregistered lamp glass; removing picks registered keys
                    // whatever the block now is.
                    if (add ? !store.has(key) && lampMaterial(block.getType()) : store.has(key)) {
                        keys.add(key);
                        blocks.add(block);
                    }
                }
            }
        // The cap counts only the keys actually being added.
        if (add && store.size() + keys.size() > MAX_LAMPS) {
            plugin.lang().send(player, "lamp-full", "max", MAX_LAMPS);
            return;
        }
        int changed = store.change(keys, add);
        // Removed lamps get their real block re-sent so clients stop showing the fake colour.
        if (!add) blocks.forEach(this::restore);
        plugin.lang().send(player, "lamp-changed", "count", changed);
    }

    /**
     * Scans every stored key on each chunk load and drops those in this chunk whose y is outside
     * the world or whose block is no longer lamp glass; >> 4 gives the chunk and & 15 the offset
     * inside it, e.g. x = -1 is chunk -1, offset 15.
     */
    @EventHandler
    public void loaded(ChunkLoadEvent event) {
        if (plugin.faulted()) return;
        Chunk chunk = event.getChunk();
        Set<String> stale = new HashSet<>();
        for (String key : store.keys()) {
            LampStore.Position p = LampStore.parse(key);
            if (p == null
                    || !p.world().equals(event.getWorld().getUID())
                    || p.x() >> 4 != chunk.getX()
                    || p.z() >> 4 != chunk.getZ()) continue;
            if (p.y() < event.getWorld().getMinHeight()
                    || p.y() >= event.getWorld().getMaxHeight()
                    || !lampMaterial(
                            chunk.getBlock(p.x() & 15, p.y(), p.z() & 15).getType()))
                stale.add(key);
        }
        if (stale.isEmpty()) return;
        // Storage errors go to storageFailure instead of escaping the event.
        try {
            plugin.getLogger()
                    .info("Removed "
                            + store.change(stale, false)
                            + " missing lamps in "
                            + event.getWorld().getName());
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
        }
    }

    /**
     * Flips the glass block targeted within 16 blocks between registered and not; the cap is
     * checked only when adding.
     */
    public void toggle(Player player) {
        Lang lang = plugin.lang();
        if (!plugin.runtimeConfig().getBoolean("lamps.enabled", true)) {
            lang.send(player, "feature-off");
            return;
        }
        Block block = player.getTargetBlockExact(16);
        if (block == null || !lampMaterial(block.getType())) {
            lang.send(player, "lamp-not-glass");
            return;
        }
        try {
            String key = key(block);
            if (store.has(key)) {
                store.remove(key);
                restore(block);
                lang.send(player, "lamp-removed", "count", store.size());
            } else if (store.size() >= MAX_LAMPS) lang.send(player, "lamp-full", "max", MAX_LAMPS);
            else {
                store.add(key);
                lang.send(player, "lamp-added", "count", store.size());
            }
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
            lang.send(player, "faulted");
        }
    }

    /**
     * Re-sends the server's actual block to players within 128 blocks (16384 = 128²), the upper
     * bound of range().
     */
    private void restore(Block block) {
        for (Player p : block.getWorld().getPlayers())
            if (p.getLocation().distanceSquared(block.getLocation()) < 16_384)
                p.sendBlockChange(block.getLocation(), block.getBlockData());
    }

    private record Lamp(Location location, int x, int y, int z) {}

    /**
     * Lamps whose world and chunk are loaded and whose block is still glass; the store itself is
     * not pruned. With animate set, flag-denied lamps are skipped and, if shown coloured, restored
     * once.
     */
    private List<Lamp> loaded(boolean animate) {
        List<Lamp> out = new ArrayList<>();
        for (String key : store.keys()) {
            LampStore.Position p = LampStore.parse(key);
            if (p == null) continue;
            World world = Bukkit.getWorld(p.world());
            if (world == null
                    || !world.isChunkLoaded(p.x() >> 4, p.z() >> 4)
                    || !lampMaterial(world.getBlockAt(p.x(), p.y(), p.z()).getType())) continue;
            Location spot = new Location(world, p.x(), p.y(), p.z());
            if (animate && !plugin.flags().allowed(WinterFlags.Key.LAMPS, null, spot, false)) {
                if (coloured.remove(spot)) restore(spot.getBlock());
                continue;
            }
            out.add(new Lamp(spot, p.x(), p.y(), p.z()));
        }
        return out;
    }

    /**
     * When inactive, coloured lamps are restored once and the set emptied, so later idle ticks
     * skip the store scan.
     */
    public void tick() {
        boolean active = plugin.runtimeConfig().getBoolean("lamps.enabled", true)
                && plugin.season().intensity() > 0;
        if (!active) {
            if (!coloured.isEmpty()) loaded(false).forEach(lamp -> restore(lamp.location().getBlock()));
            coloured.clear();
            return;
        }
        // The step advances only while active, moving every lamp to its next colour.
        step++;
        List<Lamp> lamps = loaded(true);
        coloured.clear();
        for (Lamp lamp : lamps) coloured.add(lamp.location());
        if (lamps.isEmpty()) return;
        double max = range() * range();
        // Block data is built once per tick and shared by all players.
        BlockData[] colours = new BlockData[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++) colours[i] = COLOURS[i].createBlockData();
        for (Player player : Bukkit.getOnlinePlayers()) {
            int sent = 0;
            Location spot = player.getLocation();
            for (Lamp lamp : lamps) {
                // Lamps are taken in store order, not nearest first, until the per-player cap is
                // reached.
                if (sent >= MAX_PER_PLAYER) break;
                if (lamp.location().getWorld() != spot.getWorld()
                        || lamp.location().distanceSquared(spot) > max) continue;
                player.sendBlockChange(lamp.location(), colours[colour(lamp.x(), lamp.y(), lamp.z(), step, colours.length)]);
                sent++;
            }
        }
    }

    public void handleBlockEvents(EventStages stages) {
        stages.handle(plugin.owner(), BlockBreakEvent.class, EventStage.OBSERVE, this::broken);
    }

    /**
     * Breaking a registered lamp only drops its key; storage errors go to storageFailure.
     */
    public void broken(BlockBreakEvent event) {
        String key = key(event.getBlock());
        if (!store.has(key)) return;
        try {
            store.remove(key);
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
        }
    }
}
