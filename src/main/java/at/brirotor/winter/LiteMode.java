/*
 * Lays thin snow on the surface of the main overworld and thaws it again as the season's intensity
 * falls. Loaded eligible chunks sit in an insertion-ordered map used as a round-robin queue. A
 * repeating task takes up to 16 of them per run; for each it checks one tracked block for thawing
 * and tries one column for a new layer. Every layer placed is written to the per-chunk records
 * first, and a chunk's records are loaded before use and unloaded when the chunk leaves. Block
 * breaks and placements in queued chunks release the record for that spot.
 */
package at.brirotor.winter;

import at.brirotor.winter.season.SeasonCalendar;
import at.brirotor.winter.storage.TrackedBlocks;
import at.brirotor.winter.world.ChunkRecordStorage;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class LiteMode implements WinterBootstrap.Mode, Listener {

    static final String NOTICE = "Running in Lite mode. Install Brirotor Core for menus, settings and more: "
            + "https://www.spigotmc.org/resources/brirotor-core.139848/";

    /**
     * Days for the season are taken in this fixed zone, so the intensity for a given moment does
     * not depend on the server's default zone.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Vienna");
    /**
     * The four month-days go straight to SeasonCalendar; intensity(date) only reads the value it
     * reports for a date.
     */
    private static final SeasonCalendar CALENDAR = new SeasonCalendar(
            MonthDay.of(11, 15), MonthDay.of(12, 24), MonthDay.of(2, 1), MonthDay.of(3, 1));

    private final JavaPlugin plugin;
    /** Records of the snow layers this mode has placed, stored per chunk. */
    private final TrackedBlocks records;
    /**
     * Queue of eligible loaded chunks, each mapped to its next column index from 0 to 255. The low
     * four bits are the x offset and the high four bits the z offset inside the chunk. Insertion
     * order is the visiting order: tick takes the head and re-adds it at the tail.
     */
    private final LinkedHashMap<Chunk, Integer> columns = new LinkedHashMap<>();

    /**
     * Per chunk, the record index from which the next thaw check searches; a missing entry means
     * start at 0. It is removed whenever the chunk leaves the queue.
     */
    private final Map<Chunk, Integer> thawCursors = new HashMap<>();

    LiteMode(JavaPlugin plugin) {
        this.plugin = plugin;
        // Records are kept under the plugin's "tracked" key, and warnings from the tracker go to
        // the plugin log.
        final ChunkRecordStorage store =
                new ChunkRecordStorage(new NamespacedKey(plugin, "tracked"));
        this.records = new TrackedBlocks(
                store, null, UUID.randomUUID(), plugin.getLogger()::warning);
    }

    @Override
    public void onEnable() {
        plugin.getLogger().info(NOTICE);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        for (World world : plugin.getServer().getWorlds()) {
            if (!eligible(world.getName(), world.getEnvironment())) continue;
            // Chunks already loaded at enable time never fire ChunkLoadEvent, so they are queued
            // here, each starting at column 0.
            for (Chunk chunk : world.getLoadedChunks()) columns.put(chunk, 0);
        }

        // The first run comes after 1 tick, then one every 5 ticks. The date is taken fresh on
        // each run, so intensity follows the calendar across midnight.
        plugin.getServer().getScheduler().runTaskTimer(plugin,
                () -> tick(LocalDate.now(ZONE)), 1L, 5L);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        // Only operators see the notice on join.
        if (event.getPlayer().isOp()) event.getPlayer().sendMessage(NOTICE);
    }

    static boolean eligible(String name, World.Environment environment) {
        // Only the normal-environment world named "world" is ever queued, so no other world gets
        // snow or releases records.
        return name.equals("world") && environment == World.Environment.NORMAL;
    }

    @EventHandler
    public void load(ChunkLoadEvent event) {
        World world = event.getWorld();
        if (!eligible(world.getName(), world.getEnvironment())) return;
        // putIfAbsent keeps a chunk's column cursor if it is already queued.
        columns.putIfAbsent(event.getChunk(), 0);
    }

    @EventHandler
    public void unload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Queue entry, thaw cursor and the chunk's loaded records are dropped together, so none
        // outlives the chunk; removing keys that are absent does nothing.
        columns.remove(chunk);
        thawCursors.remove(chunk);
        records.unload(id(chunk));
    }

    private static TrackedBlocks.ChunkId id(Chunk chunk) {
        return new TrackedBlocks.ChunkId(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }

    private static TrackedBlocks.Key key(Block b) {
        return new TrackedBlocks.Key(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * MONITOR with ignoreCancelled means only breaks and placements that actually happen release a
     * record.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent event) {
        release(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placed(BlockPlaceEvent event) {
        release(event.getBlock());
    }

    private void release(Block block) {
        // Blocks outside queued chunks are ignored; for queued ones the chunk's records are loaded
        // first so the block's key can be released.
        if (!columns.containsKey(block.getChunk())) return;
        records.load(id(block.getChunk()), null);
        records.release(key(block));
    }


    static double intensity(LocalDate date) {
        return CALENDAR.at(date).intensity();
    }

    static boolean covered(double intensity, int x, int z) {
        // Mixes the world coordinates into an int (overflow just wraps) and keeps the low 8 bits,
        // giving 0 to 255 per column. A column is covered when that value is below intensity *
        // 256; at 0.5, values 0 to 127 qualify. The value never changes per column, so a rising
        // intensity only adds columns and a falling one only removes them, which lets reconcile
        // thaw exactly the columns that dropped out.
        int hash = (x * 73428767) ^ (z * 912931);
        return (hash & 0xff) < intensity * 256.0;
    }

    /** Visits up to 16 chunks; each gets one thaw check and at most one new snow layer. */
    void tick(LocalDate date) {
        // With nothing queued there is nothing to visit, and the calendar lookup is skipped as
        // well.
        if (columns.isEmpty()) return;
        double intensity = intensity(date);
        for (int visit = 0; visit < 16 && !columns.isEmpty(); visit++) {
            // Taking the head removes it, so the put below appends the chunk at the tail and each
            // chunk gets one visit per pass through the queue.
            var next = columns.pollFirstEntry();
            Chunk chunk = next.getKey();
            // A chunk found unloaded is dropped from the queue and its cursor and records
            // released, instead of being re-queued.
            if (!chunk.isLoaded()) {
                thawCursors.remove(chunk);
                records.unload(id(chunk));
                continue;
            }
            int column = next.getValue();
            // Steps the cursor by 73 modulo 256. Since 73 is odd, all 256 columns are visited once
            // before any repeats; from 200 the next is 17.
            columns.put(chunk, (column + 73) & 0xff);

            TrackedBlocks.ChunkId id = id(chunk);
            records.load(id, null);
            reconcile(chunk, id, intensity);

            // Column 200 maps to x offset 200 & 15 = 8 and z offset 200 >> 4 = 12.
            int x = chunk.getX() * 16 + (column & 15);
            int z = chunk.getZ() * 16 + (column >> 4);
            // Uncovered columns get no new snow, but the thaw check above has already run.
            if (!covered(intensity, x, z)) continue;

            World world = chunk.getWorld();
            Block ground = world.getHighestBlockAt(x, z, HeightMap.WORLD_SURFACE);
            // The spot above this top block would lie outside the world height.
            if (ground.getY() >= world.getMaxHeight() - 1) continue;
            // A top block that is already a snow layer is left alone, so layers never stack.
            if (ground.getType() == Material.SNOW) continue;

            Block target = ground.getRelative(BlockFace.UP);
            // Only empty air gets snow, and never a spot that already has a record.
            if (target.getType() != Material.AIR || records.get(key(target)) != null) continue;
            BlockData snow = Material.SNOW.createBlockData();
            // The snow data's own support check rejects targets whose block below cannot hold a
            // layer.
            if (!snow.isSupported(target)) continue;
            // The old and new block states are recorded before the block changes; when intent
            // returns null the block is left untouched.
            if (records.intent(
                    key(target), target.getBlockData().getAsString(), snow.getAsString()) == null) {
                continue;
            }
            // Passing false skips physics updates for the new layer.
            target.setBlockData(snow, false);
        }
    }

    /** Checks the next tracked block of the chunk and removes its snow once the spot is no longer covered. */
    private void reconcile(Chunk chunk, TrackedBlocks.ChunkId id, double intensity) {
        // One record is checked per visit; a negative index means no active record from the cursor
        // on, and otherwise the cursor moves past the one found.
        int index = records.nextActive(id, thawCursors.getOrDefault(chunk, 0));
        if (index < 0) return;
        thawCursors.put(chunk, index + 1);

        TrackedBlocks.Key key = records.keyAt(id, index);
        TrackedBlocks.Entry entry = records.get(key);
        // Only single snow layers placed on air are thawed.
        if (!entry.original().equals("minecraft:air")
                || !entry.expected().equals("minecraft:snow[layers=1]")) {
            return;
        }

        Block block = chunk.getWorld().getBlockAt(key.x(), key.y(), key.z());
        String current = block.getBlockData().getAsString();
        // There are three outcomes. If our layer is still there and the spot is no longer covered,
        // it is removed and the record forgotten. If the spot is air again, the record is just
        // forgotten. Otherwise the record is kept, and released when the block is neither air nor
        // our layer.
        if (current.equals(entry.expected()) && !covered(intensity, key.x(), key.z())) {
            block.setType(Material.AIR, false);
        } else if (!current.equals(entry.original())) {
            if (!current.equals(entry.expected())) records.release(key); // changed by something else
            return;
        }

        // Forgetting and committing happen only in the two outcomes where the spot ends up as air.
        records.forget(key);
        records.commit();
    }

    @Override
    public void onDisable() {

        // Only the queue and the cursors are cleared here.
        columns.clear();
        thawCursors.clear();
    }
}
