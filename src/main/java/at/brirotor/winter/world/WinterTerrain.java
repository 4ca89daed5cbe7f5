/*
 * Keeps seasonal snow layers, frozen water and seasonal plants in step with the season, and takes
 * them away again when winter ends or a zone, region or build area forbids them. Each tick, cycle
 * first applies the block edits the journal recorded the tick before. It then runs the build-area
 * sweep, the melt queue, shelter rechecks, a reserved frost pass, the snow pass, a second frost
 * pass and blizzard boosts, all drawing on one shared PassBudget and TimeBudget. Snow and ice
 * changes are not written at once: edit and queueRelease add Ops to a batch, flush hands the batch
 * to the TrackedBlocks journal at the end of the tick, and drain writes them the next tick only
 * after checking the world again. Two chunk rotations pick which chunks are visited, and block
 * edits, chunk loads and setting changes wake the chunks whose result they may change.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core._advancedMethods.areaHandler.AreaInterface;
import Brirotor.brirotor_core.region.RegionService;

import at.brirotor.winter.WinterPlugin;
import at.brirotor.winter.WinterSettings;
import at.brirotor.winter.WinterSwitches;
import at.brirotor.winter.season.SeasonCalendar;
import at.brirotor.winter.season.SeasonClock;
import at.brirotor.winter.season.SeasonRules;
import at.brirotor.winter.storage.TrackedBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Snow;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.plugin.Plugin;

/** Places and removes the plugin's winter snow, ice and seasonal plants, tracked in a journal. */
public final class WinterTerrain implements AutoCloseable {
    private final WinterPlugin plugin;
    /**
     * Holds a record of each cell this class changed, with the cell's original data; every planned
     * edit is recorded here before the world changes.
     */
    private final TrackedBlocks journal;
    /**
     * Per-chunk storage that load and unload point at the chunk being worked on, through current,
     * only while the journal call runs.
     */
    private final ChunkRecordStorage chunkData;
    /**
     * Source of the region service that allowed asks for flags.
     */
    private final AreaInterface area;
    /**
     * Chunk coordinates plus world UID: the unit that the rotations, the pending set and the melt
     * queue work on.
     */
    private record ChunkKey(UUID world, int x, int z) {}
    /**
     * Rotation of chunks for the snow pass; its settling flag is set each tick from the timed
     * setting, and the wake helpers only act while it is on.
     */
    private final ChunkRounds<ChunkKey> rounds = new ChunkRounds<>();
    /**
     * Zero while under the tracking ceiling; otherwise the ceiling value at the moment edit
     * refused a new cell, capped at Integer.MAX_VALUE, and cleared by cycle once held records drop
     * below the ceiling again.
     */
    private int limitHit;
    /**
     * Set only around the BlockFormEvent calls in edit and apply, and reset in a finally block so
     * an exception in a listener does not leave it set.
     */
    private boolean applying;
    /**
     * Separate rotation for the frost pass, so snow-only changes need not send frost back over a
     * chunk.
     */
    private final ChunkRounds<ChunkKey> frostRounds = new ChunkRounds<>();
    /**
     * Allowance of changes, traces and frost searches, refilled by tick at the start of each
     * cycleBody and drawn on by every pass in that tick.
     */
    private final PassBudget budget = new PassBudget();
    /**
     * Set by reconcile when an ice search did not fit the budget; the frost Work reports it
     * through deferred and clears it before each visit.
     */
    private boolean searchDeferred;
    /**
     * Per-tick time allowance started at the top of cycle; its more and moreWithin checks are
     * always given the current batch size.
     */
    private final TimeBudget time;
    /** Share of a tick's time the first, reserved frost pass may use. */
    static final double FROST_TIME_SHARE = 0.25;
    /**
     * Chunks that have an op in the batch: rebuilt at the start of each cycle and added to by
     * queue; the rotations ask it through pending.
     */
    private final Set<ChunkKey> pending = new HashSet<>();
    /**
     * Set when a column or record could not be decided for lack of trace or time budget; each Work
     * visit clears it first and the rotations read it afterwards.
     */
    private boolean incomplete;
    /**
     * Whether frost ran at the last trackWork; settledChunks counts a chunk only when it is
     * settled in both rotations while this is true.
     */
    private boolean frostRuns;
    /**
     * Fingerprint from inputs of the last timed tick; inputsKnown false makes the next timed tick
     * wake everything.
     */
    private long inputs;
    private boolean inputsKnown;
    /**
     * Tick counter; every twentieth tick rolls the counters over and takes a progress sample.
     */
    private int ticks;
    /**
     * Visits, changes and nanoseconds used since the last roll-over; the last* fields below hold
     * the previous twenty-tick totals that work reports.
     */
    private long visits;
    private long changes;
    private long used;
    private long lastVisits;
    private long lastChanges;
    private long lastUsed;
    /**
     * Samples of {clock in nanoseconds, chunks not yet settled}, one per twenty ticks, kept to at
     * most 31 for secondsLeft.
     */
    private final ArrayDeque<long[]> progress = new ArrayDeque<>();
    /** A block edit waiting to be recorded in the journal and applied. */
    private static final class Op {
        final TrackedBlocks.Key key;
        /**
         * Block data string the op was planned against; apply writes only while the block still
         * has exactly this data.
         */
        final String before;
        final String after; // null for a release
        /**
         * plugin.generation() at planning time; apply skips the op once the generation has moved
         * on.
         */
        final long generation;
        /**
         * Whether apply fires a BlockFormEvent again and checks world control, snow laying and
         * allowed before writing.
         */
        final boolean form;
        /**
         * Set by cancel; a recorded op that is cancelled becomes a release instead of a write.
         */
        boolean cancelled;
        /**
         * Set by dropPlanned when the cell was edited from outside; a dropped op is skipped
         * without any release.
         */
        boolean dropped;
        Op(TrackedBlocks.Key key, String before, String after, long generation, boolean form, boolean release) {
            this.key = key;
            this.before = before;
            this.after = after;
            this.generation = generation;
            this.form = form;
            this.release = release;
        }

        /**
         * A release carries no before or after data; apply does nothing more with it once the
         * journal has recorded it.
         */
        final boolean release;
    }

    /**
     * Ops planned during this tick, sent to the journal by flush at the end of cycle.
     */
    private final List<Op> batch = new ArrayList<>();
    /** Ops handed to the journal; applied by the next cycle's drain. */
    private List<Op> inFlight = List.of();
    /**
     * Journal result for inFlight, one entry per op in the same order; non-null means a batch
     * still waits for drain, and flush sends nothing until then.
     */
    private List<TrackedBlocks.Entry> recorded;
    private SeasonClock.Now cycleNow;

    /**
     * Linear scan over both lists; edit, queueRelease and reconcile use it to keep at most one
     * planned op per cell, including ops already with the journal.
     */
    private boolean busy(TrackedBlocks.Key key) {
        for (Op op : batch) if (op.key.equals(key)) return true;
        for (Op op : inFlight) if (op.key.equals(key)) return true;
        return false;
    }

    /**
     * Marks ops rather than removing them: inFlight must stay aligned with the journal's recorded
     * entries by index, so apply later turns a cancelled op into a release.
     */
    private void cancel(Predicate<TrackedBlocks.Key> which) {
        for (Op op : batch) if (which.test(op.key)) op.cancelled = true;
        for (Op op : inFlight) if (which.test(op.key)) op.cancelled = true;
    }

    /**
     * Copies the batch into an unmodifiable list, makes it inFlight and sends one request per op
     * in the same order; drain later pairs the returned entries with the ops by index.
     */
    private void flush() {
        // Only one batch is out with the journal at a time, and an empty one is never sent.
        if (batch.isEmpty() || recorded != null) return;
        List<Op> ops = List.copyOf(batch);
        batch.clear();
        inFlight = ops;
        List<TrackedBlocks.Request> requests = new ArrayList<>(ops.size());
        for (Op op : ops) requests.add(new TrackedBlocks.Request(op.key, op.before, op.after, op.release));
        recorded = journal.apply(requests);
    }

    /** Wall-clock timing through System.nanoTime. */
    public WinterTerrain(WinterPlugin plugin, TrackedBlocks journal,
                         ChunkRecordStorage chunkData, AreaInterface area) {
        // Delegates with a TimeBudget reading System.nanoTime, so all budget figures, such as
        // maxMillis times a million in cycle, are in nanoseconds.
        this(plugin, journal, chunkData, area, new TimeBudget(System::nanoTime));
    }

    /** Takes the time budget from the caller. */
    WinterTerrain(WinterPlugin plugin, TrackedBlocks journal,
                  ChunkRecordStorage chunkData, AreaInterface area, TimeBudget time) {
        // Only stores its arguments; nothing runs until load or cycle is called.
        this.time = time;
        this.plugin = plugin;
        this.area = area;
        this.journal = journal;
        this.chunkData = chunkData;
    }

    /** Chunk storage for tracked blocks, under the "tracked" key. */
    public static ChunkRecordStorage chunkStorage(Plugin plugin) {
        // Each call builds a new storage bound to a key named for the given plugin.
        return new ChunkRecordStorage(new NamespacedKey(plugin, "tracked"));
    }

    /**
     * Both id overloads turn a chunk into the journal's chunk identity of world UID and chunk
     * coordinates.
     */
    private static TrackedBlocks.ChunkId id(ChunkKey key) {
        return new TrackedBlocks.ChunkId(key.world(), key.x(), key.z());
    }

    private static TrackedBlocks.ChunkId id(Chunk c) {
        return new TrackedBlocks.ChunkId(c.getWorld().getUID(), c.getX(), c.getZ());
    }

    // --- journal --------------------------------------------------------------------------

    /** Load a chunk's journal records and put the chunk into rotation. */
    public void load(Chunk c) {
        ChunkKey key = new ChunkKey(c.getWorld().getUID(), c.getX(), c.getZ());
        World world = c.getWorld();
        // The storage points at this chunk only while journal.load runs; the lambda gives the
        // journal each cell's current block data, and finally clears the pointer even when loading
        // throws.
        chunkData.current(c);
        try {
            journal.load(id(c), (x, y, z) ->
                    world.getBlockAt(x, y, z).getBlockData().getAsString(), world.getName());
        } finally {
            chunkData.current(null);
        }
        // Neighbours wake too: their frost reach may run onto this chunk.
        rounds.add(key);
        frostRounds.add(key);
        // With radius 1 for snow and frostReach for frost; nothing is woken unless the rotations
        // are settling.
        wakeAround(key.world(), key.x(), key.z(), 1, frostReach());
        // A chunk with active records under a build area gets a clear queued around its centre.
        BuildAreas areas = plugin.buildAreas();
        if (areas != null && !areas.empty()
                && journal.active(id(c)) > 0
                && areas.touches(key.world(), key.x(), key.z())) {
            // The circle is centred on block (x*16+8, z*16+8) with radius 12: the farthest cell
            // lies 8 blocks off on both axes, 128 squared against 144, so the whole chunk is
            // inside. No listener is attached.
            sweep.add(new BuildAreas.Clear(key.world(), (key.x() << 4) + 8, (key.z() << 4) + 8, 12), null);
        }
    }

    // --- rounds ---------------------------------------------------------------------------

    /** Drop an unloading chunk out of rotation. */
    public void unload(Chunk c) {
        ChunkKey key = new ChunkKey(c.getWorld().getUID(), c.getX(), c.getZ());
        // Watched cells are kept by block key, so a cell belongs to this chunk when its block
        // coordinates shifted right by four equal the chunk's.
        watchedShelter.removeIf(k -> k.world().equals(key.world())
                && k.x() >> 4 == key.x() && k.z() >> 4 == key.z());
        // The chunk leaves both rotations before its neighbours are woken, so they are checked
        // again without it.
        rounds.remove(key);
        frostRounds.remove(key);
        wakeAround(key.world(), key.x(), key.z(), 1, frostReach());
        // journal.unload runs while the storage points at this chunk, and the pointer is cleared
        // even on failure.
        chunkData.current(c);
        try {
            journal.unload(id(c));
        } finally {
            chunkData.current(null);
        }
    }

    public void unloadWorld(World world) {
        // The shelter watch list holds keys of its own and has to let go of this world too.
        watchedShelter.removeIf(k -> k.world().equals(world.getUID()));
        journal.unloadWorld(world.getUID());
    }

    /** Frost reach in chunks, including the one where a radius centre sits off its own chunk. */
    private int frostReach() {
        WinterSettings s = plugin.settings();
        // Radii are in blocks; adding 15 before dividing by 16 rounds up to whole chunks, and the
        // extra 1 covers a centre anywhere in its own chunk. Ocean 24 and inland 10 give
        // (24+15)/16+1 = 3. Without settings the reach is 1.
        return s == null ? 1 : (Math.max(s.oceanRadius(), s.inlandRadius()) + 15) / 16 + 1;
    }

    /** How far a snow result can reach: its own surroundings plus whatever shelter can see. */
    private int snowReach() {
        // Reach in blocks: at least 6, and with wind on the horizontal ray reach plus two when
        // that is larger, so a ray reach of 10 gives 12.
        int reach = Math.max(SnowDepth.RAMP_DISTANCE, 6);
        WinterSettings s = plugin.settings();
        if (s != null && windOn(s)) reach = Math.max(reach, WindRay.horizontalReach(s.windBlown().wind()) + 2);
        return reach;
    }

    /** Wake chunks around one, for snow and frost separately; only while rounds are settling. */
    private void wakeAround(UUID world, int cx, int cz, int snowRadius, int frostRadius) {
        // One square of (2r+1) squared chunks serves both rotations, each tested against its own
        // radius. A negative radius wakes nothing in that rotation, and a radius of 0 wakes only
        // the centre chunk.
        if (!rounds.settling()) return;
        int r = Math.max(snowRadius, frostRadius);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                ChunkKey key = new ChunkKey(world, cx + dx, cz + dz);
                if (Math.abs(dx) <= snowRadius && Math.abs(dz) <= snowRadius) rounds.wake(key);
                if (Math.abs(dx) <= frostRadius && Math.abs(dz) <= frostRadius) frostRounds.wake(key);
            }
    }

    /** Wake the snow rounds of chunks within reach of a block, without touching frost. */
    private void wakeSnowNear(UUID world, int x, int z, int reach) {
        if (!rounds.settling()) return;
        // span holds the lowest and highest chunk x, then the lowest and highest chunk z; x=-3
        // with reach 6 covers blocks -9..3, which is chunks -1..0.
        int[] span = chunkSpan(x, z, reach);
        for (int cx = span[0]; cx <= span[1]; cx++)
            for (int cz = span[2]; cz <= span[3]; cz++) rounds.wake(new ChunkKey(world, cx, cz));
    }

    /** Chunk range touched by a horizontal square around a block. */
    static int[] chunkSpan(int x, int z, int reach) {
        // Floor, not truncation: block x of a negative chunk is negative, and x>>4 floors.
        return new int[] { (x - reach) >> 4, (x + reach) >> 4, (z - reach) >> 4, (z + reach) >> 4 };
    }

    /**
     * Wake what a block edit can change. {@code after} is what the block becomes, or null when
     * unknown.
     */
    public void changed(Block b, Material after) {
        // Returns at once unless the rotations are settling, as the wake helpers do too.
        if (!rounds.settling()) return;
        World world = b.getWorld();
        if (world == null) return;
        UUID id = world.getUID();
        int x = b.getX(), z = b.getZ();
        // Snow is woken for every edit over the full snow reach, since snow depth and shelter read
        // neighbouring columns.
        wakeSnowNear(id, x, z, snowReach());
        // Frost only needs waking where water or ice is involved.
        WinterSettings s = plugin.settings();
        boolean water = s != null && s.frost() && (waterOrIce(b.getType())
                || after != null && waterOrIce(after)
                || nextToWater(world, x, b.getY(), z));
        // A snow radius of -1 wakes no snow chunk here, as that was done above; a frost radius of
        // 0 still wakes the block's own chunk in the frost rotation.
        wakeAround(id, x >> 4, z >> 4, -1, water ? frostReach() : 0);
    }

    private static boolean waterOrIce(Material m) { return m == Material.WATER || m == Material.ICE; }

    /** Is there water or ice beside the block, at its height or up to two above? */
    private static boolean nextToWater(World world, int x, int y, int z) {
        // Checks the four side neighbours at y, y+1 and y+2, skipping cells at or above the build
        // limit and in unloaded chunks, so no block of an unloaded chunk is read.
        for (int dy = 0; dy <= 2; dy++)
            for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                int nx = x + d[0], nz = z + d[1], ny = y + dy;
                if (ny >= world.getMaxHeight() || !world.isChunkLoaded(nx >> 4, nz >> 4)) continue;
                if (waterOrIce(world.getBlockAt(nx, ny, nz).getType())) return true;
            }
        return false;
    }

    /**
     * A fingerprint of everything the passes read. Any change means past work is stale.
     */
    private long inputs(WinterSettings s, boolean lays, boolean touches, boolean thaw, boolean frost) {
        // Combined with the usual multiply-by-31 hash. Settings, switches and build areas count by
        // identity, so a new object counts as a change even with equal content. The flags are
        // packed as thaw 1, lays 2, touches 4, frost 8, limit hit 16, clock 32, wind 64, held melt
        // 128.
        long h = System.identityHashCode(s);
        h = h * 31 + System.identityHashCode(plugin.switches());
        h = h * 31 + Double.hashCode(plugin.season().intensity());
        h = h * 31 + Objects.hashCode(plugin.season().phase());
        h = h * 31 + ((thaw ? 1 : 0) | (lays ? 2 : 0) | (touches ? 4 : 0) | (frost ? 8 : 0)
                | (limitHit > 0 ? 16 : 0)
                | (plugin.clock().enabled() ? 32 : 0)
                | (windOn(s) ? 64 : 0)
                | (holdsSeasonMelt() ? 128 : 0));
        h = h * 31 + plugin.generation();
        h = h * 31 + Objects.hashCode(plugin.date());
        // Zones change the melt boundary without moving a block, so the timed pass must notice.
        SnowZones zones = plugin.zones();
        h = h * 31 + (zones == null ? 0 : zones.spots().hashCode() * 2L + (zones.limiting() ? 1 : 0));
        h = h * 31 + System.identityHashCode(plugin.buildAreas());
        h = h * 31 + plugin.localsRevision();
        return h;
    }

    /** Chebyshev distance in chunks from a chunk to the nearest player in its world. */
    private ToIntFunction<ChunkKey> playerDistances() {
        // Players are collected once, not once per chunk asked about.
        Map<UUID, List<int[]>> players = new HashMap<>();
        // Player chunk positions are grouped by world once per call; the returned function then
        // costs one pass over that world's players for each chunk it is asked about.
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location l = p.getLocation();
            players.computeIfAbsent(p.getWorld().getUID(), unused -> new ArrayList<>()).add(new int[] {
                    l.getBlockX() >> 4, l.getBlockZ() >> 4});
        }
        return key -> {
            List<int[]> list = players.get(key.world());
            if (list == null) return Integer.MAX_VALUE; // nobody in that world
            int best = Integer.MAX_VALUE;
            // Chebyshev distance: a player in chunk (2,5) is 4 from chunk (5,1), the larger of 3
            // and 4.
            for (int[] spot : list) best = Math.min(best, Math.max(
                    Math.abs(spot[0] - key.x()), Math.abs(spot[1] - key.z())));
            return best;
        };
    }

    /**
     * True while the rotations settle, which trackWork sets from the timed setting every tick.
     */
    public boolean timed() {
        return rounds.settling();
    }

    /**
     * Last second's visits, changes and average milliseconds per tick, then the apply and write
     * cost estimates.
     */
    public double[] work() {
        // lastUsed sums nanoseconds over the last twenty ticks, so dividing by 20 and by a million
        // gives milliseconds per tick; the two cost estimates are divided by a thousand.
        return new double[] {
            lastVisits, lastChanges, lastUsed / 20.0 / 1_000_000.0,
            time.applyCost() / 1_000.0, time.writeCost() / 1_000.0
        };
    }

    /** Chunks in rotation. */
    public int loadedChunks() { return rounds.known(); }

    /** Chunks settled in every pass that runs. Without freezing there is no second round. */
    public int settledChunks() {
        // With frost running, a chunk counts only when it is also settled in the frost rotation,
        // checked key by key from the snow side.
        if (!frostRuns) return rounds.settledCount();
        int n = 0;
        for (ChunkKey key : rounds.settledKeys()) if (frostRounds.settled(key)) n++;
        return n;
    }

    /**
     * Estimated seconds until every loaded chunk is settled, or -1 when that is not known yet.
     */
    public long secondsLeft() {
        // The rate comes from the oldest and newest samples: 500 unsettled at 0 s and 300 at 20 s
        // gives 10 per second, so 300 left reads as 30 seconds. A rate of zero or less gives -1.
        long left = loadedChunks() - settledChunks();
        if (left <= 0) return 0;
        if (progress.size() < 3) return -1; // not enough samples to have a rate yet
        long[] first = progress.peekFirst();
        long[] last = progress.peekLast();
        double perSecond = (first[1] - last[1]) / ((last[0] - first[0]) / 1e9);
        return perSecond <= 0 ? -1 : (long) Math.ceil(left / perSecond);
    }

    /** The effective tracking ceiling. */
    public long limit() {
        // Room per loaded chunk for 256 columns, each with its snow layers in full blocks rounded
        // up plus two: 16 layers gives 256*(2+2) = 1024, so 100 loaded chunks raise a configured
        // 50000 to 102400.
        WinterSettings s = plugin.settings();
        // Every loaded chunk may carry full snow, not only chunks with records.
        long perChunk = 256L * ((s.layers() + 7) / 8 + 2);
        return Math.max(s.maxTracked(), perChunk * journal.loadedChunks());
    }

    /** Nonzero while the tracking ceiling has been reached. */
    public int limitHit() { return limitHit; }

    public TrackedBlocks journal() { return journal; }

    /** True while this class fires a BlockFormEvent, so listeners can tell it apart. */
    public boolean applying() { return applying; }

    /**
     * World UID and block position: the key of the journal's record for a cell.
     */
    public static TrackedBlocks.Key key(Block b) {
        return new TrackedBlocks.Key(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
    }

    /** Snow this plugin placed where there was air, and still holds. */
    boolean temporarySnow(Block block) {
        // Three checks: the block is snow now, the record says the cell held air before, and the
        // record still takes the current data as its own.
        if (block == null || block.getType() != Material.SNOW) return false;
        TrackedBlocks.Entry entry = journal.get(key(block));
        return entry != null
                && "minecraft:air".equals(entry.original())
                && entry.winterBlock(block.getBlockData().getAsString());
    }

    /**
     * Remove our temporary snow in the way of movement. True when it was removed, or when the
     * block is not ours at all.
     */
    boolean restoreForMovement(Block block) {
        // When the cell is not temporary snow, true only if it is not ours at all, so our snow
        // over an original block gives false.
        if (!temporarySnow(block)) return !owned(block);
        try {
            TrackedBlocks.Key k = key(block);
            // Planned edits of this cell are cancelled first, so none of them lands on the air
            // afterwards.
            cancel(k::equals);
            // The intent is recorded before the world changes; a null result leaves the block as
            // it is and reports the way as blocked.
            if (journal.intent(k, block.getBlockData().getAsString(), "minecraft:air") == null) {
                return false;
            }
            // Written without physics, then the record is forgotten and committed at once rather
            // than at the end of the tick, and neighbours are woken with air as the new type.
            block.setType(Material.AIR, false);
            journal.forget(k);
            journal.commit();
            changed(block, Material.AIR);
            return true;
        } catch (RuntimeException failure) {
            // A storage failure is reported and the movement is treated as blocked.
            plugin.storageFailure(failure);
            return false;
        }
    }

    /**
     * Ours means a record exists and still accepts the current data, so a cell that someone else
     * changed is not owned even while its old record remains.
     */
    public boolean owned(Block b) {
        TrackedBlocks.Entry e = journal.get(key(b));
        return e != null && e.winterBlock(b.getBlockData().getAsString());
    }

    /** True when a natural formation here is outside what this plugin manages. */
    boolean unmanagedFormation(Block block, Material type) {
        // Any one reason is enough: snow laying off, ice while frost is off, a place zones or
        // regions forbid, or an excluded biome.
        WinterSettings settings = plugin.settings();
        return !plugin.switches().laysSnow()
                || type == Material.ICE && !settings.frost()
                || !allowed(block.getLocation())
                || settings.excludedBiomes().contains(BiomeKeys.key(block.getBiome()));
    }

    /** Whether snow zones and regions let winter touch this location. */
    public boolean allowed(Location loc) {
        // Zones are checked first and can only deny; the region flag then decides.
        if (plugin.zones() != null && !plugin.zones().allows(loc)) return false;
        WinterSettings s = plugin.settings();
        // Without region protection, or outside every region, a missing flag means allowed.
        RegionService regions = area.regions();
        boolean fallback = !s.protectRegions() || regions.at(loc).isEmpty();
        return regions.flag(loc, s.regionFlag(), fallback);
    }

    /** A player changed this block, so it is no seasonal plant of ours anymore. */
    public void playerChanged(Block b) {
        // Only the plant mark goes; a journal record for the cell stays until reconcile finds that
        // it no longer accepts the data and releases it.
        SeasonPlants.unmark(b);
    }

    /**
     * Wakes with an unknown new type, cancels planned edits so apply turns them into releases,
     * then releases the record. A storage failure is reported and rethrown to the caller.
     */
    public void release(Block b) {
        changed(b, null);
        TrackedBlocks.Key released = key(b);
        // A planned edit of this block must not land after the journal lets it go.
        cancel(released::equals);
        try {
            journal.release(key(b));
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
            throw failure;
        }
    }

    /**
     * Cells of a chunk were edited from outside: wake around it, drop planned edits of those
     * cells and pass the cells on to the journal.
     */
    public void edited(TrackedBlocks.EditedCells cells) {
        // Planned ops of the edited cells are marked dropped before the journal hears of the edit,
        // so drain does not write over the outside change.
        wakeAround(cells.world(), cells.chunkX(), cells.chunkZ(), 1, frostReach());
        dropPlanned(cells);
        try {
            journal.edited(cells);
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
            throw failure;
        }
    }

    /**
     * Groups this chunk's planned ops by cell once, then looks up each edited cell, so the cost is
     * ops plus cells rather than their product.
     */
    private void dropPlanned(TrackedBlocks.EditedCells cells) {
        if (batch.isEmpty() && inFlight.isEmpty()) return;
        Map<Integer, List<Op>> here = null;
        for (List<Op> ops : List.of(batch, inFlight)) for (Op op : ops) {
            TrackedBlocks.Key k = op.key;
            if (!k.world().equals(cells.world()) || k.x() >> 4 != cells.chunkX()
                    || k.z() >> 4 != cells.chunkZ()) continue;
            if (here == null) here = new HashMap<>();
            // Pack the cell's position within the chunk into one key.
            here.computeIfAbsent(k.y() << 8 | (k.z() & 15) << 4 | k.x() & 15,
                    p -> new ArrayList<>(1)).add(op);
        }
        if (here == null) return;
        int n = cells.size();
        for (int i = 0; i < n; i++) {
            // Same packing: y in the high bits, then z and x within the chunk, so y=64, x=35, z=-1
            // gives 64*256 + 15*16 + 3 = 16627; negative y stays distinct since the low eight bits
            // only hold x and z.
            List<Op> ops = here.get(cells.y(i) << 8 | (cells.z(i) & 15) << 4 | cells.x(i) & 15);
            if (ops != null) for (Op op : ops) op.dropped = true;
        }
        // Dropped ops leave the batch at once; dropped ops in flight stay so their index still
        // matches the journal's entries, and apply skips them.
        batch.removeIf(queued -> queued.dropped);
    }

    /**
     * Wakes and cancels planned edits in this cell and the seven above even when the cell is not
     * ours.
     */
    public void clear(Block b) {
        changed(b, null);
        // Cancel planned edits in the column, up to eight cells from this one.
        cancel(k -> k.world().equals(b.getWorld().getUID())
                && k.x() == b.getX() && k.z() == b.getZ()
                && k.y() >= b.getY() && k.y() < b.getY() + 8);
        // Our snow stacked on top of this block goes with it.
        List<Block> column = new ArrayList<>();
        // Not ours: only the wake and the cancellation happen.
        if (!owned(b)) return;
        column.add(b);
        if (b.getType() == Material.SNOW) {
            Block cursor = b;
            // At most eight cells in all, ending at the build limit or at the first cell that is
            // not our snow.
            for (int i = 1; i < 8 && cursor.getY() + 1 < cursor.getWorld().getMaxHeight(); i++) {
                cursor = cursor.getRelative(BlockFace.UP);
                if (cursor.getType() != Material.SNOW || !owned(cursor)) break;
                column.add(cursor);
            }
        }
        // Top down: the stack has to come off in order.
        for (int i = column.size() - 1; i >= 0; i--) if (!clearOne(column.get(i))) return;
    }

    /** Restore one of our blocks to its original; false only when storage failed. */
    private boolean clearOne(Block b) {
        // A missing record or a cell that is no longer ours counts as success, so clear goes on to
        // the next cell.
        TrackedBlocks.Entry e = journal.get(key(b));
        if (e == null || !owned(b)) return true;
        try {
            // The journal records the intent before the world changes.
            TrackedBlocks.Key cleared = key(b);
            cancel(cleared::equals);
            // A null intent leaves the block untouched; once recorded, the original data is
            // written without physics and the cell is released.
            if (journal.intent(key(b), b.getBlockData().getAsString(), e.original()) != null) {
                b.setBlockData(Bukkit.createBlockData(e.original()), false);
                release(b);
            }
            return true;
        } catch (RuntimeException failure) {
            // The only false result, which stops clear before it reaches the cells below.
            plugin.storageFailure(failure);
            return false;
        }
    }

    // --- cycle ----------------------------------------------------------------------------

    /** One tick: apply what the journal recorded, then run the passes within the tick's time budget. */
    public void cycle() {
        // maxMillis becomes nanoseconds for the time budget.
        time.start((long) (plugin.settings().maxMillis() * 1_000_000.0));
        // The ceiling grows with loaded chunks, so a hit limit is lifted once there is room again.
        if (limitHit > 0 && journal.held() < limit()) limitHit = 0;
        try {
        // The count of ops about to be applied is taken before drain empties inFlight, for the
        // apply cost sample.
        int applying = inFlight.size();
        long t = time.now();
        // drain runs before any pass plans new edits, so last tick's batch lands first.
        if (!drain()) return; // storage failed: skip this cycle
        time.measuredApply(time.now() - t, applying);
        // The batch now holds only ops queued since the last flush, such as releases queued by
        // drain.
        pending.clear();
        for (Op op : batch) pending.add(chunk(op.key));
        try {
        cycleBody();
        } finally {
            try {
                // This finally sends the batch even when a pass throws, then adds the tick's
                // elapsed time to used.
                int writing = batch.size();
                long w = time.now();
                flush();
                // Only a flush that actually sent this cycle's batch is a sample of write cost.
                if (recorded != null && inFlight.size() == writing) time.measuredWrite(time.now() - w, writing);
                used += time.elapsed();
            } catch (RuntimeException failure) {
                plugin.storageFailure(failure);
            }
        }
        } finally {
            try {
                // This outer finally commits the journal on every path, including a failed drain.
                journal.commit();
            } catch (RuntimeException failure) {
                plugin.storageFailure(failure);
            }
        }
    }

    /**
     * Chunks queued by prioritize for a melt check; meltCursor holds the next record index per
     * chunk, and a chunk is in both or in neither.
     */
    private final ArrayDeque<ChunkKey> melt = new ArrayDeque<>();
    private final Map<ChunkKey, Integer> meltCursor = new HashMap<>();

    /**
     * Wake chunks around a point and queue the ones with records for a melt check. A negative
     * radius means the whole world.
     */
    public void prioritize(UUID world, double x, double z, int radius) {
        // Positions are floored before shifting so negative coordinates land in the right chunk; a
        // radius of 40 blocks becomes 3 chunks each way.
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        int r = radius < 0 ? Integer.MAX_VALUE : (radius >> 4) + 1;
        if (radius < 0) { rounds.wakeAll(); frostRounds.wakeAll(); }
        else { wakeAround(world, cx, cz, r, r); }
        // Only chunks with records can hold something to melt; a chunk already queued keeps its
        // cursor instead of starting over.
        for (TrackedBlocks.ChunkId id : journal.chunksWithRecords()) {
            ChunkKey key = new ChunkKey(id.world(), id.x(), id.z());
            if (key.world().equals(world) && Math.abs(key.x() - cx) <= r
                    && Math.abs(key.z() - cz) <= r
                    && !meltCursor.containsKey(key)) {
                melt.addLast(key);
                meltCursor.put(key, 0);
            }
        }
    }

    /** Clears winter from build-area circles, a limited number of cells per tick. */
    private final ClearSweep sweep = new ClearSweep();

    /** Queue a build-area clear; {@code done} hears when it finishes. */
    public void clearCircle(BuildAreas.Clear circle, Consumer<ClearSweep.Done> done) {
        sweep.add(circle, done);
    }

    public ClearSweep sweep() { return sweep; }

    /** Whether a build area keeps this column free of winter. */
    private boolean buildFree(Block b) {
        // False when there are no build areas at all.
        BuildAreas areas = plugin.buildAreas();
        return areas != null && areas.free(b.getWorld().getUID(), b.getX(), b.getZ());
    }

    /** Whether a solid block that is not our snow rests on this snow. */
    private boolean carriesBlock(Block snow) {
        // The top row carries nothing. Air, small plants and our own snow above don't count; any
        // other solid block does, so snow under a placed stone carries it.
        if (snow.getY() + 1 >= snow.getWorld().getMaxHeight()) return false;
        Block above = snow.getRelative(BlockFace.UP);
        Material m = above.getType();
        if (m.isAir() || smallPlant(m)) return false;
        if (m == Material.SNOW && owned(above)) return false;
        return m.isSolid();
    }

    /** Circle math and block reads for the sweep, all on the main thread. */
    private ClearSweep.Cells sweepCells(WinterSettings s) {
        // Both callbacks use the settings of the tick that created them, passed on to reconcile.
        return new ClearSweep.Cells() {
            @Override
            public List<int[]> collect(BuildAreas.Clear circle) {
                List<int[]> out = new ArrayList<>();
                World world = Bukkit.getWorld(circle.world());
                if (world == null) return out;
                // Squared radius as a long, so the distance test needs no square root and cannot
                // overflow an int.
                long r2 = (long) circle.radius() * circle.radius();
                // Chunks of the circle's bounding square; unloaded ones are skipped, so their
                // cells are not collected.
                for (int cx = (circle.x() - circle.radius()) >> 4;
                        cx <= (circle.x() + circle.radius()) >> 4; cx++)
                    for (int cz = (circle.z() - circle.radius()) >> 4;
                            cz <= (circle.z() + circle.radius()) >> 4; cz++) {
                        if (!world.isChunkLoaded(cx, cz)) continue;
                        TrackedBlocks.ChunkId chunk = new TrackedBlocks.ChunkId(circle.world(), cx, cz);
                        int n = journal.count(chunk);
                        // nextActive is inclusive; ask one past whatever came back, and stop
                        // once the index no longer moves forward.
                        int i = journal.nextActive(chunk, 0);
                        // Each step must return a higher index than the last; -1, a repeat or the
                        // end of the chunk's records ends the walk.
                        for (int last = -1; i > last; last = i, i = i + 1 >= n
                                ? -1 : journal.nextActive(chunk, i + 1)) {
                            TrackedBlocks.Key k = journal.keyAt(chunk, i);
                            if (k == null) break;
                            long dx = k.x() - circle.x(), dz = k.z() - circle.z();
                            if (dx * dx + dz * dz <= r2)
                                out.add(new int[] {k.x(), k.y(), k.z()});
                        }
                    }
                return out;
            }

            @Override
            public ClearSweep.Visit visit(UUID id, int x, int y, int z) {
                World world = Bukkit.getWorld(id);
                if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) return ClearSweep.Visit.DONE;
                Block block = world.getBlockAt(x, y, z);
                TrackedBlocks.Key key = WinterTerrain.key(block);
                TrackedBlocks.Entry entry = journal.get(key);
                // No record, a released one, or a column no build area keeps free: nothing to do
                // here.
                if (entry == null || entry.released() || !buildFree(block)) return ClearSweep.Visit.DONE;
                String current = block.getBlockData().getAsString();
                // Still our block: wait until it is lowered all the way, unless it carries
                // someone's block, which would be stranded.
                if (!current.equals(entry.original()) && entry.accepts(current)) {
                    // WAIT keeps the cell for later while an op for it is planned or in flight.
                    if (busy(key)) return ClearSweep.Visit.WAIT;
                    if (block.getType() == Material.SNOW && carriesBlock(block)) return ClearSweep.Visit.DONE;
                    // reconcile with ice search lowers snow by one layer or melts ice per call;
                    // WAIT when nothing was queued, so the cell is visited again.
                    return reconcile(block, s, true) ? ClearSweep.Visit.CHANGED : ClearSweep.Visit.WAIT;
                }
                // The cell holds its original data or no longer matches ours: reconcile forgets or
                // releases the record, and the cell is DONE unless an edit was queued.
                return reconcile(block, s, true) ? ClearSweep.Visit.CHANGED : ClearSweep.Visit.DONE;
            }
        };
    }

    /**
     * Release our snow and ice under a placed block, so it is not melted from under it.
     * @return how many blocks were released.
     */
    public int keepUnder(Block placed) {
        // Walks down at most nine cells below the placed block, releasing our snow or ice so
        // nothing melts it later; it stops at the world's bottom, at anything else, or at a cell
        // that is not ours.
        int kept = 0;
        Block below = placed;
        for (int i = 0; i <= 8 && below.getY() > below.getWorld().getMinHeight(); i++) {
            below = below.getRelative(BlockFace.DOWN);
            Material m = below.getType();
            if (m != Material.SNOW && m != Material.ICE) break;
            if (!owned(below)) break;
            release(below);
            kept++;
            if (m == Material.ICE) break; // ice ends the column
        }
        return kept;
    }

    /**
     * Check records of prioritized chunks and melt those outside allowed areas. False when the
     * change budget is spent.
     */
    private boolean drainMelt(WinterSettings s) {
        // At most 256 records per tick across the queued chunks, one record per step, while the
        // change and time budgets both allow.
        int checks = 0;
        while (!melt.isEmpty() && budget.mayChange() && checks < 256 && time.more(batch.size())) {
            ChunkKey ref = melt.peekFirst();
            World world = Bukkit.getWorld(ref.world());
            int records = journal.count(id(ref));
            int cursor = meltCursor.getOrDefault(ref, 0);
            // A chunk leaves the queue once its world or chunk is gone or all its records were
            // looked at; the count is read fresh each step, so records added meanwhile are covered
            // too.
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z()) || cursor >= records) {
                melt.removeFirst(); meltCursor.remove(ref);
                continue;
            }
            meltCursor.put(ref, cursor + 1);
            checks++;
            TrackedBlocks.Key k = journal.keyAt(id(ref), cursor);
            Block block = world.getBlockAt(k.x(), k.y(), k.z());
            // Only records where zones or regions no longer allow winter are reconciled; each
            // queued edit costs one change.
            if (!allowed(block.getLocation()) && reconcile(block, s, false)) budget.changed();
        }
        // cycleBody ends the tick when this is false.
        return budget.mayChange();
    }

    /**
     * Keep the rounds' settling state in step with the settings, and update the per-second
     * counters and progress samples.
     */
    private void trackWork(WinterSettings s, boolean timed, boolean lays, boolean touches,
                                  boolean thaw) {
        // Both rotations get the same settling flag.
        rounds.settling(timed);
        frostRounds.settling(timed);
        boolean frost = s.frost() && touches;
        frostRuns = frost;
        // Settled chunks are only settled against the inputs they were checked with.
        if (timed) {
            // A changed fingerprint wakes every chunk in both rotations and drops the shelter
            // resume point, since results checked against old inputs may no longer hold.
            long value = inputs(s, lays, touches, thaw, frost);
            if (!inputsKnown || value != inputs) {
                resumeSurface = null;
                inputsKnown = true;
                inputs = value;
                rounds.wakeAll();
                frostRounds.wakeAll();
            }
            // Build areas that changed since the last cycle wake the chunks they cover.
            BuildAreas areas = plugin.buildAreas();
            // Each changed area wakes the chunks within its radius plus one; when drainChanged
            // returns true, every chunk is woken as well.
            if (areas != null && areas.drainChanged(c -> {
                int r = (c.radius() >> 4) + 1;
                wakeAround(c.world(), c.x() >> 4, c.z() >> 4, r, r);
            })) {
                rounds.wakeAll();
                frostRounds.wakeAll();
            }
        } else {
            inputsKnown = false;
            BuildAreas areas = plugin.buildAreas();
            if (areas != null) areas.drainChanged(c -> {});
        }
        // Counters and ordering are refreshed once every twenty ticks.
        if (ticks++ % 20 != 0) return;
        // Totals move into the last* fields that work reports and start again at zero.
        lastVisits = visits; lastChanges = changes; lastUsed = used;
        used = 0; changes = 0; visits = 0;
        // Outside timed mode no rate is kept, so secondsLeft gives -1 after timed mode returns
        // until three samples exist.
        if (!timed) { progress.clear(); return; }
        // Chunks nearest to players go first.
        ToIntFunction<ChunkKey> distances = playerDistances();
        rounds.nearestFirst(distances);
        frostRounds.nearestFirst(distances);
        // Each sample pairs the clock with the chunks still unsettled; the oldest drops once there
        // are more than 31.
        progress.addLast(new long[] { time.now(), loadedChunks() - settledChunks() });
        while (progress.size() > 31) progress.removeFirst();
    }

    /**
     * Columns, changes and period per tick. Timed mode with the old default counts uses fixed
     * ceilings; otherwise the settings are scaled by the boost, up to the same ceilings.
     */
    static int[] passCounts(boolean timed, boolean oldDefaults, int columns, int changes,
                                     int period, int boost) {
        // Example: 1024 columns, 64 changes, period 2 and boost 8 give {8192, 512, 2}; with boost
        // 1 they stay {1024, 64, 2}.
        if (timed && oldDefaults) return new int[] { 8192, 512, 1 };
        return new int[] {
            Math.min(8192, columns * boost),
            Math.min(512, changes * boost),
            period
        };
    }

    private void cycleBody() {
        WinterSettings s = plugin.settings();
        SeasonClock clock = plugin.clock();
        cycleNow = null;
        // Faster clock modes get more work per tick.
        int boost = !clock.enabled() ? 1
                : clock.mode() == SeasonClock.Mode.WEEKLY ? 8
                : clock.mode() == SeasonClock.Mode.MONTHLY ? 4 : 1;
        boolean timed = s.timed();
        // With counts {8192, 512, 2} the allowance becomes 512 changes, period 2 and 8192/2 = 4096
        // as the column figure, never below 1, plus the settings' search budget.
        int[] counts = passCounts(timed, s.oldDefaultCounts(), s.columns(), s.changes(),
                s.period(), boost);
        // Every pass this tick spends from the same allowance.
        budget.tick(counts[1], counts[2], Math.max(1, counts[0] / counts[2]), s.searchBudget());
        boolean thaw = plugin.state().data().thaw;
        boolean lays = plugin.switches().laysSnow();
        boolean touches = plugin.switches().touchesSnow(thaw);
        // trackWork runs before any pass, so the new fingerprint and woken chunks are in place for
        // this tick.
        trackWork(s, timed, lays, touches, thaw);
        // Build-area clears run first.
        if (touches && !sweep.idle() && plugin.buildAreas() != null) {
            int perTick = plugin.buildAreas().settings().clearPerTick();
            // The sweep gets a per-tick count and eight times that as a second limit, and stops
            // early once the time budget is spent.
            sweep.run(perTick, perTick * 8, sweepCells(s), () -> time.more(batch.size()));
        }
        // Out of change budget after the melt queue: nothing else runs this tick.
        if (touches && !drainMelt(s)) return;
        if (touches) drainRecheck(s);
        boolean frost = s.frost() && touches;
        // Frost runs twice: first on its reserved allowance and FROST_TIME_SHARE of the tick, so
        // it gets time before the snow pass, then again with what the snow pass left.
        if (frost) frostPass(s, true, lays, thaw);
        snowPass(s, lays, touches, thaw, clock);
        if (frost) frostPass(s, false, lays, thaw);
        // Boosts come last, bounded by their own per-tick column count.
        if (touches) boostPass(s, lays, thaw);
    }

    /** A blizzard zone and how many random columns are still owed to it. */
    private record Boost(BlizzardZones.Zone zone, int columns) {}

    /**
     * Pending blizzard samples: at most 64 entries, each of at most 64 columns.
     */
    private final ArrayDeque<Boost> boosts = new ArrayDeque<>();
    private final Random boostRandom = new Random();
    /** Boost columns sampled per tick at most. */
    static final int BOOST_COLUMNS_PER_TICK = 256;

    /** Queue extra random samples inside a blizzard zone. */
    public void boost(BlizzardZones.Zone zone, int columns) {
        if (columns > 0 && boosts.size() < 64) {
            boosts.add(new Boost(zone, Math.min(columns, 64)));
        }
    }

    /**
     * Queued boosts are dropped while snow is not laid or a thaw runs.
     */
    private void boostPass(WinterSettings s, boolean lays, boolean thaw) {
        if (!lays || thaw) { boosts.clear(); return; }
        int left = BOOST_COLUMNS_PER_TICK;
        Boost next;
        while (left > 0 && (next = boosts.poll()) != null) {
            BlizzardZones.Zone zone = next.zone();
            World world = Bukkit.getWorld(zone.world());
            // A zone in a missing or excluded world is discarded with all its columns.
            if (world == null || !s.includes(world)) continue;
            for (int i = 0; i < next.columns() && left > 0; i++, left--) {
                double angle = boostRandom.nextDouble() * 2 * Math.PI;
                // Taking the square root of a uniform number spreads points evenly over the disc's
                // area instead of bunching them at the centre.
                double r = zone.radius() * Math.sqrt(boostRandom.nextDouble());
                int x = zone.x() + (int) Math.floor(Math.cos(angle) * r);
                int z = zone.z() + (int) Math.floor(Math.sin(angle) * r);
                // Columns in unloaded chunks still use up the allowance.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
                if (top.getY() < zone.minY() || top.getY() > zone.maxY()) continue;
                // Still water freezes instead of taking snow.
                if (s.frost() && top.getType() == Material.WATER
                        && ((Levelled) top.getBlockData()).getLevel() == 0) {
                    counted(freeze(top, s));
                } else {
                    counted(sample(top, s));
                }
            }
        }
    }

    /**
     * freezing only governs new ice; ice records are still reconciled during thaw, so ice can
     * melt.
     */
    private void frostPass(WinterSettings s, boolean reservedOnly, boolean lays, boolean thaw) {
        boolean freezing = lays && !thaw;
        // The reserved run wraps ChunkRounds.frost's reserved allowance with a quarter of the
        // tick's time; the second run may use the whole tick.
        frostRounds.run(timed(ChunkRounds.frost(budget, reservedOnly),
            reservedOnly ? FROST_TIME_SHARE : 1), true, new ChunkRounds.Chunks<>() {
                @Override public boolean loaded(ChunkKey ref) {
                    World world = Bukkit.getWorld(ref.world());
                    return world != null && world.isChunkLoaded(ref.x(), ref.z());
                }
                @Override public int nextActive(ChunkKey ref, int from) {
                    return journal.nextActive(WinterTerrain.id(ref), from);
                }
                @Override public boolean samples(ChunkKey ref) {
                    World world = Bukkit.getWorld(ref.world());
                    // New ice is sampled only while freezing, in included worlds, and where the
                    // plugin reports winter.
                    return freezing && s.includes(world) && plugin.winterSomewhere(world);
                }
                @Override public int records(ChunkKey ref) { return journal.count(WinterTerrain.id(ref)); }
                @Override public boolean pending(ChunkKey ref) { return pending.contains(ref); }
            }, new ChunkRounds.Work<>() {
                @Override
                public boolean record(ChunkKey ref, int index) {
                    // The rounds read these flags after each visit.
                    searchDeferred = false; incomplete = false;
                    // A missing key ends the visit without a change.
                    TrackedBlocks.Key k = journal.keyAt(WinterTerrain.id(ref), index);
                    if (k == null) return false;
                    Block block = Bukkit.getWorld(ref.world())
                            .getBlockAt(k.x(), k.y(), k.z());
                    // Only ice records are reconciled here, with the bounded search on; snow
                    // records belong to the snow pass.
                    return counted(block.getType() == Material.ICE && reconcile(block, s, true));
                }
                @Override
                public boolean landscape(ChunkKey ref, int turn) {
                    searchDeferred = false; incomplete = false;
                    World world = Bukkit.getWorld(ref.world());
                    // turn/2 picks the column, so turns 2k and 2k+1 share one; the packed value
                    // holds x in its low four bits and z above, so 90 is x offset 10 and z offset
                    // 5.
                    int column = SnowDepth.column(ref.x(), ref.z(), turn / 2);
                    int x = (ref.x() << 4) + (column & 15);
                    int z = (ref.z() << 4) + (column >> 4);
                    // freeze works on the highest motion-blocking block of that column.
                    return counted(freeze(world.getHighestBlockAt(x, z,
                            HeightMap.MOTION_BLOCKING), s));
                }
                @Override public boolean incomplete() { return incomplete; }
                @Override public boolean deferred() { return searchDeferred; }
            });
    }

    private void snowPass(WinterSettings s, boolean lays, boolean touches, boolean thaw,
                                 SeasonClock clock) {
        // The plain snow allowance, limited by the whole tick's time.
        rounds.run(timed(ChunkRounds.snow(budget), 1), touches, new ChunkRounds.Chunks<>() {
            @Override public boolean loaded(ChunkKey ref) {
                World world = Bukkit.getWorld(ref.world());
                return world != null && world.isChunkLoaded(ref.x(), ref.z());
            }
            @Override public int nextActive(ChunkKey ref, int from) {
                return journal.nextActive(WinterTerrain.id(ref), from);
            }
            @Override public boolean samples(ChunkKey ref) {
                World world = Bukkit.getWorld(ref.world());
                // No sampling during thaw; with laying on, only worlds where the plugin has work,
                // otherwise only where plants grow.
                return !thaw && s.includes(world) && (lays
                        ? plugin.workSomewhere(world) : plugin.plantsSomewhere(world));
            }
            @Override public int records(ChunkKey ref) { return journal.count(WinterTerrain.id(ref)); }
            @Override public boolean pending(ChunkKey ref) { return pending.contains(ref); }
        }, new ChunkRounds.Work<>() {
            @Override
            public boolean record(ChunkKey ref, int index) {
                incomplete = false;
                TrackedBlocks.Key k = journal.keyAt(WinterTerrain.id(ref), index);
                // Snow records are reconciled without ice search, so ice records here only melt
                // once intensity drops to zero.
                return counted(k != null && reconcile(Bukkit.getWorld(ref.world())
                        .getBlockAt(k.x(), k.y(), k.z()), s, false));
            }
            @Override
            public boolean landscape(ChunkKey ref, int turn) {
                incomplete = false;
                return counted(snowColumn(ref, turn));
            }
            @Override public boolean incomplete() { return incomplete; }
            private boolean snowColumn(ChunkKey ref, int turn) {
                World world = Bukkit.getWorld(ref.world());
                int column = SnowDepth.column(ref.x(), ref.z(), turn / 2);
                int x = (ref.x() << 4) + (column & 15);
                int z = (ref.z() << 4) + (column >> 4);
                Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
                // Climate is read at the column's centre.
                SeasonRules.Local local = localAt(world, x + 0.5, z + 0.5);
                // Snow is laid only where local snow intensity is positive; otherwise the column
                // may grow seasonal plants once intensity is zero or less.
                if (lays && local.snowIntensity() > 0) {
                    // Still water is left to the frost pass.
                    if (s.frost() && top.getType() == Material.WATER
                            && ((Levelled) top.getBlockData()).getLevel() == 0) {
                        budget.waterSkip();
                        return false;
                    }
                    // A regular layer is tried first; the wind-blown shelter sample runs only when
                    // none was queued.
                    return sample(top, s) || shelterSample(world, x, z, s);
                }
                return local.plants() && local.intensity() <= 0
                        && grow(top, s, local);
            }
        });
    }

    /** Wrap a pass budget so it also stops once this share of the tick's time is spent. */
    private ChunkRounds.Budget timed(ChunkRounds.Budget inner, double share) {
        // The wrapped budget stops as soon as moreWithin reports the share of the tick spent,
        // checked with the current batch size.
        return ChunkRounds.timed(inner, () -> time.moreWithin(batch.size(), share));
    }

    /**
     * Every visit counts; changes only when something was queued.
     */
    private boolean counted(boolean changed) { visits++; if (changed) changes++; return changed; }

    /** Whether the switches hold snow back from melting in the global phase. */
    private boolean holdsSeasonMelt() {
        return plugin.switches().holdsSeasonMelt(plugin.state().data().thaw, plugin.season().phase());
    }

    /**
     * Same test as above, but with the local phase of the column.
     */
    private boolean holdsSeasonMelt(SeasonRules.Local local) {
        return plugin.switches().holdsSeasonMelt(plugin.state().data().thaw, local.phase());
    }

    /** Local climate at a block's column. */
    private SeasonRules.Local local(Block block) {
        // Columns are read at the block's centre, x+0.5 and z+0.5.
        return localAt(block.getWorld(), block.getX() + 0.5, block.getZ() + 0.5);
    }

    /** Local climate at a position, or winter at the global intensity when there is none. */
    private SeasonRules.Local localAt(World world, double x, double z) {
        // Falls back to winter with the global intensity and phase, or intensity 0 and phase OFF
        // when there is no global season.
        SeasonRules.Local here = plugin.localColumn(world, x, z);
        if (here != null) return here;
        SeasonCalendar.State global = plugin.season();
        double intensity = global == null ? 0 : global.intensity();
        return new SeasonRules.Local(SeasonClock.Season.WINTER, .5, intensity,
                global == null ? "OFF" : global.phase(), false, intensity, true, 1);
    }

    /**
     * Bring one tracked block toward its current target. Returns true when an edit was queued.
     * With searchIce false, ice is left alone unless it has to melt outright.
     */
    boolean reconcile(Block block, WinterSettings s, boolean searchIce) {
        // Queues at most one op per call; the checks run in order and each returns as soon as it
        // decides.
        TrackedBlocks.Entry entry = journal.get(key(block));
        if (entry == null || entry.released()) return false;
        String current = block.getBlockData().getAsString();
        // Someone else changed the block: let go of the record.
        if (!entry.accepts(current)) {
            // The release goes through the batch so it lands with the other ops; the block stays
            // as the other party left it.
            queueRelease(key(block));
            return false;
        }
        if (current.equals(entry.original())) {
            // Back to the original: the record has nothing left to hold.
            if (!busy(entry.key())) journal.forget(entry.key());
            return false;
        }
        // A tall plant we cut grows back once winter is over here, or at once in a build area.
        // The upper half only comes back over its lower half.
        if (current.equals("minecraft:air") && SeasonPlants.tallPlantData(entry.original())) {
            // Regrowth waits while winter still removes tall plants here or the switches hold
            // melt, unless a build area keeps the column free.
            SeasonRules.Local here = local(block);
            boolean winter = s.includes(block.getWorld()) && !plugin.state().data().thaw
                    && here.snowIntensity() > 0 && s.terrain().removeTallPlants();
            if ((winter || holdsSeasonMelt(here)) && !buildFree(block)) return false;
            // The upper half waits until the cell below is a tall plant again, which the lower
            // half's own record brings back.
            if (entry.original().contains("half=upper")
                    && !SeasonPlants.tallPlant(
                            block.getRelative(BlockFace.DOWN).getType())) return false;
            return edit(block, entry.original(), false);
        }
        SeasonRules.Local here = local(block);
        // Intensity is zero in an excluded world or during thaw, and restricted cells are set to
        // zero as well, so they melt.
        double intensity = s.includes(block.getWorld()) && !plugin.state().data().thaw
                ? here.snowIntensity() : 0;
        boolean restricted = !allowed(block.getLocation())
                || s.excludedBiomes().contains(BiomeKeys.key(block.getBiome()))
                || block.getType() == Material.ICE && !s.frost();
        if (restricted) intensity = 0;
        // Melt is held only where winter is allowed; restricted cells melt even while the switches
        // hold it.
        boolean hold = !restricted && holdsSeasonMelt(here);
        if (block.getType() == Material.SNOW) {
            // A column of our own snow empties from the top.
            if (block.getY() + 1 < block.getWorld().getMaxHeight()) {
                Block above = block.getRelative(BlockFace.UP);
                if (above.getType() == Material.SNOW && owned(above)) return false;
            }
            // Thaw, or a snow zone that no longer allows it, removes the snow right away.
            if (plugin.state().data().thaw
                    || plugin.zones() != null && !plugin.zones().allows(block.getLocation())) {
                // Except in a build area, where it would strand a block resting on it.
                if (buildFree(block) && carriesBlock(block)) return false;
                return edit(block, entry.original(), false);
            }
            // Hold stops the lowering below, but thaw and zone removal above still apply.
            if (hold) return false;
            // Snow that has lost its support melts away.
            if (!snowSupportedAt(block, s)) intensity = 0;
            // Targets are worked out from the column's root cell.
            Block root = snowRoot(block);
            // A null root means a column deeper than eight; offset 8 is then used against the
            // block's own layer target.
            int offset = root == null ? 8 : block.getY() - root.getY();
            Snow snow = (Snow) block.getBlockData();
            // Snow over a small plant melts when plants may not be covered.
            if (root != null && !s.vegetationSnow() && coveredPlant(root)) intensity = 0;
            boolean sheltered = windOn(s) && sheltered(block, s);
            int target;
            if (sheltered) {
                // Without trace budget the target is unknown, so nothing melts yet.
                if (intensity > 0 && !budget.mayTrace()) { incomplete = true; return false; }
                // Only the root cell is traced; cells above it melt.
                target = root == block ? shelterTarget(
                        shelterView(block.getWorld(), s), block, s, intensity) : 0;
            } else {
                // Each height gets its share of the column total through atHeight, with the offset
                // counted from the root.
                target = SnowDepth.atHeight(layers(root == null ? block : root, s, intensity), offset);
            }
            // Lowering goes one layer per call and adding is left to sample, so a cell above its
            // target shrinks over several visits.
            if (snow.getLayers() > target) {
                // Less snow here changes the shade on the next cell downwind.
                if (sheltered) recheckDownwind(block, s);
                // The last layer restores the cell's original data instead of leaving snow with no
                // layers.
                if (snow.getLayers() == 1) return edit(block, entry.original(), false);
                snow.setLayers(snow.getLayers() - 1);
                return edit(block, snow.getAsString(), false);
            }
        } else if (block.getType() == Material.ICE) {
            if (hold) return false;
            // Zero intensity melts ice outright, with or without search.
            if (intensity == 0) return edit(block, entry.original(), false);
            // Without search the ice stays; only the frost pass and the sweep search.
            if (!searchIce) return false;
            int radius = radius(block, s, intensity);
            int max = maxRadius(block, s);
            // The search is only started when the budget covers its bound.
            if (!budget.maySearch(FrostBudget.bound(radius, s.searchBudget()))) {
                searchDeferred = true;
                return false;
            }
            // Searches over the shore classifier up to the biome's largest radius; when the
            // distance found exceeds the current radius the ice melts, so a radius shrinking from
            // 6 to 4 melts ice found at 5.
            FrostBudget.Found found = FrostBudget.meltDistance(block.getX(), block.getZ(),
                    radius, max, s.searchBudget(), shore(block, s));
            // Visited cells are charged whether or not the ice melts.
            budget.searched(found.visited());
            if (found.distance() > radius) return edit(block, entry.original(), false);
        }
        return false;
    }

    /**
     * Turn still surface water into ice when a shore lies within the frost radius, planned
     * through the journal like every edit, so reconcile melts it back later. Returns true when an
     * edit was queued.
     */
    boolean freeze(Block block, WinterSettings s) {
        // Both callers, frostPass and boostPass, run it only while frost is on, in an included
        // world outside a thaw. Only still water freezes, in a place zones and regions allow and
        // outside the excluded biomes.
        if (block.getType() != Material.WATER
                || ((Levelled) block.getBlockData()).getLevel() != 0) return false;
        if (!allowed(block.getLocation())
                || s.excludedBiomes().contains(BiomeKeys.key(block.getBiome()))) return false;
        double intensity = local(block).snowIntensity();
        if (intensity <= 0) return false;
        // The same radius reconcile melts against, kept within the biome's largest radius, so
        // ice laid here is not melted again at once.
        int radius = Math.min(radius(block, s, intensity), maxRadius(block, s));
        if (radius < 1) return false;
        // A cell with a planned op needs no search; edit would refuse it anyway.
        if (busy(key(block))) return false;
        // The search is only started when the budget covers its bound; otherwise the frost round
        // takes this chunk up again first on the next tick.
        if (!budget.maySearch(FrostBudget.bound(radius, s.searchBudget()))) {
            searchDeferred = true;
            return false;
        }
        // Breadth-first through still water and our own ice to the nearest shore, at most radius
        // steps; a miss, or a search that ran into the cell cap, leaves the water open.
        FrostBudget.Found found = FrostBudget.freezes(block.getX(), block.getZ(), radius,
                s.searchBudget(), shore(block, s));
        // Visited cells are charged whether or not the water freezes.
        budget.searched(found.visited());
        if (found.distance() < 1 || found.distance() > radius) return false;
        // Ice forms like snow does, through a BlockFormEvent that other plugins may cancel.
        return edit(block, "minecraft:ice", true);
    }

    /**
     * Distance, up to three blocks along the cross, to a neighbouring column whose ground sits
     * level with this root; 0 when there is none.
     */
    private int stepDistance(Block root) {
        // Looks one to three blocks out along the four axes only, nearest ring first, so the
        // nearest level neighbour wins; unloaded columns are skipped.
        World world = root.getWorld();
        int ground = root.getY() - 1;
        for (int distance = 1; distance <= SnowDepth.RAMP_DISTANCE; distance++)
            for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                int x = root.getX() + d[0] * distance, z = root.getZ() + d[1] * distance;
                if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                if (groundHeight(world, x, z) == ground + 1) return distance;
            }
        return 0;
    }

    /** Surface height of a column, stepping down through up to eight snow blocks. */
    private int groundHeight(World world, int x, int z) {
        // Snow cells on top are stepped over, up to eight, so the result is the block under the
        // snow.
        Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
        int i = 0;
        while (i < 8 && top.getType() == Material.SNOW
                && top.getY() > world.getMinHeight()) { top = top.getRelative(BlockFace.DOWN); i++; }
        return top.getY();
    }

    /**
     * Zero intensity gives zero; smooth cover asks SnowCover, otherwise SnowDepth's per-column
     * target, adjusted for a ramp when ramps are on.
     */
    private int layers(Block b, WinterSettings s, double intensity) {
        if (intensity <= 0) return 0;
        if (s.terrain().cover() == SnowCover.Mode.SMOOTH)
            return smooth(b, s, intensity, s.terrain().ramps()).layers();
        int base = SnowDepth.target(s.layers(), intensity, b.getX(), b.getZ(),
                drift(s), edgeFactor(b, s));
        return s.terrain().ramps() ? SnowDepth.withRamp(base, stepDistance(b), intensity) : base;
    }

    /** Cached biome shares for smooth cover, valid for one world and one settings object. */
    private final Map<Long, Double> biomeShares = new HashMap<>();
    /**
     * World and settings object the biome cache was filled for.
     */
    private UUID biomeWorld;
    private WinterSettings biomeSettings;
    // The shelter view keeps its reads between samples.
    private ShelterView shelterView;
    /**
     * World and settings flags the current shelter view was built for.
     */
    private UUID shelterWorld;
    private boolean shelterLeaves, shelterPlants;
    /** Shelter rays traced so far. */
    private long raysTraced;
    /** Reads of shelter views already replaced, so the counter never runs backwards. */
    private long shelterReadsBefore;
    /**
     * Surface cell where a shelter sample ran out of budget; the next sample of that column
     * resumes there instead of at the top.
     */
    private TrackedBlocks.Key resumeSurface;

    private SnowCover.Result smooth(Block root, WinterSettings s, double intensity, boolean ramps) {
        World world = root.getWorld();
        // Start over on another world or new settings, and keep the cache bounded.
        if (!world.getUID().equals(biomeWorld)
                || biomeSettings != s || biomeShares.size() > 65536) {
            biomeShares.clear();
            biomeWorld = world.getUID();
            biomeSettings = s;
        }
        SnowCover.Ground ground = new SnowCover.Ground() {
            @Override public int height(int x, int z) {
                // Unloaded columns report Integer.MIN_VALUE, apart from any real ground height.
                return world.isChunkLoaded(x >> 4, z >> 4)
                        ? groundHeight(world, x, z) : Integer.MIN_VALUE;
            }

            @Override public boolean room(int x, int y, int z) {
                // A cell has room for snow when it is air, a small plant or our own snow.
                Block cell = world.getBlockAt(x, y, z);
                Material m = cell.getType();
                return m.isAir() || smallPlant(m)
                        || m == Material.SNOW && owned(cell);
            }

            @Override public double biomeShare(int cellX, int cellZ) {
                // cellX fills the high 32 bits and cellZ, masked to 32 bits, the low ones, so a
                // negative z does not spill into x.
                long key = (long) cellX << 32 ^ cellZ & 0xffffffffL;
                Double v = biomeShares.get(key);
                if (v != null) return v;
                // Biome cells are 4x4 blocks sampled at their centre column, so cell (-1, 2) is
                // read at block (-2, 10).
                int x = cellX * 4 + 2, z = cellZ * 4 + 2;
                // NaN for an unloaded sample, and not cached, so it is read again once the chunk
                // loads.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return Double.NaN;
                // Biome, temperature and humidity are read one above the ground, kept below the
                // build limit.
                Block surface = world.getBlockAt(x, Math.min(world.getMaxHeight() - 1,
                        groundHeight(world, x, z) + 1), z);
                String biome = BiomeKeys.key(surface.getBiome());
                // Excluded biomes get no snow.
                double share = s.excludedBiomes().contains(biome) ? 0
                        : s.terrain().biomes().share(BiomeKeys.path(biome),
                                surface.getTemperature(), surface.getHumidity());
                biomeShares.put(key, share);
                return share;
            }
        };
        return SnowCover.target(ground, root.getX(), root.getZ(), root.getY(),
                new SnowCover.Input(s.layers(), intensity, drift(s), edgeFactor(root, s),
                        ramps, SnowCover.salt(world.getSeed())));
    }

    /**
     * Looks outward ring by ring in eight directions at the root's height; the first forbidden
     * neighbour sets the factor. Width 4 with one at distance 2 gives 2/5 = 0.4; none found gives
     * 1.
     */
    private double edgeFactor(Block root, WinterSettings s) {
        int width = s.transitionBlocks();
        if (width == 0 || !plugin.switches().on(WinterSwitches.Feature.SOFT_EDGES)) return 1; // no transition
        World world = root.getWorld();
        for (int distance = 1; distance <= width; distance++)
            for (int[] d : new int[][] {
                    {1,0}, {-1,0}, {0,1}, {0,-1}, {1,1}, {1,-1}, {-1,1}, {-1,-1}}) {
                int x = root.getX() + d[0] * distance;
                int z = root.getZ() + d[1] * distance;
                if (world.isChunkLoaded(x >> 4, z >> 4)) {
                    Block neighbor = world.getBlockAt(x, root.getY(), z);
                    if (!allowed(neighbor.getLocation())
                            || s.excludedBiomes().contains(BiomeKeys.key(neighbor.getBiome())))
                        return (double) distance / (width + 1);
                }
            }
        return 1;
    }

    public static boolean smallPlant(Material material) {
        // Matches by material name against Shelter's list.
        return Shelter.SMALL_PLANTS.contains(material.name());
    }

    private boolean coveredPlant(Block root) {
        TrackedBlocks.Entry entry = journal.get(key(root));
        // Reads the recorded original data, so it tells what our snow is lying on top of.
        return entry != null
                && smallPlant(
                        Bukkit.createBlockData(entry.original()).getMaterial());
    }

    /** Lowest cell of our snow column under this block; null when it is deeper than eight. */
    private Block snowRoot(Block block) {
        // Steps down through our own snow; the world's bottom or any other block below ends the
        // walk, and eight owned cells below without an end give null.
        Block root = block;
        for (int i = 0; i < 8; i++) {
            if (root.getY() <= root.getWorld().getMinHeight()) return root;
            Block below = root.getRelative(BlockFace.DOWN);
            if (below.getType() != Material.SNOW || !owned(below)) return root;
            root = below;
        }
        return null;
    }

    /** Whether snow may lie on top of this block. */
    private boolean groundSupportsSnow(Block base, WinterSettings s) {
        // Refuses the top row, forbidden places, snow itself, configured clear materials and tile
        // entities; leaves need tree snow turned on.
        if (base.getY() + 1 >= base.getWorld().getMaxHeight() || !allowed(base.getLocation())
                || base.getType() == Material.SNOW
                || s.clearMaterials().contains(base.getType())
                || base.getState() instanceof TileState) return false;
        if (base.getBlockData() instanceof Leaves && !s.treeSnow()) return false;
        // Stairs and slabs are covered only when the settings say so.
        if (SeasonPlants.overlay(base.getBlockData()) != SeasonPlants.Overlay.NONE)
            return s.terrain().coverStairsAndSlabs();
        // Finally asks the game whether a snow block would be supported in the cell above.
        return Material.SNOW.createBlockData().isSupported(base.getRelative(BlockFace.UP));
    }

    /**
     * Snow may rest on our full snow blocks: every snow cell below must be ours and have eight
     * layers, at most seven of them, over ground that takes snow.
     */
    private boolean snowSupportedAt(Block block, WinterSettings s) {
        if (block.getY() <= block.getWorld().getMinHeight()) return false;
        Block below = block.getRelative(BlockFace.DOWN);
        int depth = 0;
        while (below.getType() == Material.SNOW) {
            if (++depth >= 8 || !owned(below) || ((Snow) below.getBlockData()).getLayers() != 8
                    || below.getY() <= below.getWorld().getMinHeight()) return false;
            below = below.getRelative(BlockFace.DOWN);
        }
        return groundSupportsSnow(below, s);
    }

    /**
     * Add one snow layer to the column on top of this block, or cut a tall plant in its way.
     */
    private boolean sample(Block top, WinterSettings s) {
        // One step per call: cut one half of a tall plant, or add one layer to the lowest cell
        // below its target.
        if (!allowed(top.getLocation())
                || s.excludedBiomes().contains(BiomeKeys.key(top.getBiome()))) return false;
        double intensity = local(top).snowIntensity();
        if (intensity <= 0) return false;
        // Still water belongs to the frost pass.
        if (top.getType() == Material.WATER
                && s.frost()
                && ((Levelled) top.getBlockData()).getLevel() == 0) return false;
        if (top.getType() == Material.ICE || top.getY() + 1 >= top.getWorld().getMaxHeight()) return false;
        // Snow or a small plant on top is itself the first cell; otherwise it is the cell above
        // the surface.
        Block first = top.getType() == Material.SNOW || smallPlant(top.getType())
                ? top : top.getRelative(BlockFace.UP);
        // Snow that is not ours is left alone.
        if (first.getType() == Material.SNOW && !owned(first)) return false;
        Block root = snowRoot(first);
        // A column deeper than eight, unsupported, or over a plant it may not cover gets nothing.
        if (root == null || !snowSupportedAt(root, s)
                || (!s.vegetationSnow() && coveredPlant(root))) return false;
        // Tall plants are cut first, upper half before lower.
        if (s.terrain().removeTallPlants() && SeasonPlants.tallPlant(root.getType())) {
            Block upper = root.getRelative(BlockFace.UP);
            if (SeasonPlants.tallPlant(upper.getType())) return edit(upper, "minecraft:air", true);
            return edit(root, "minecraft:air", true);
        }
        // Total layers for the column, split over heights by atHeight; full blocks lower down let
        // the walk go upward.
        int total = layers(root, s, intensity);
        for (int offset = 0; offset < 8 && root.getY() + offset < root.getWorld().getMaxHeight(); offset++) {
            int target = SnowDepth.atHeight(total, offset);
            // A zero target at this height ends the walk, since nothing more goes higher.
            if (target == 0) return false;
            Block block = root.getRelative(0, offset, 0);
            if (!allowed(block.getLocation())
                    || s.excludedBiomes().contains(BiomeKeys.key(block.getBiome()))) return false;
            int current = 0;
            if (block.getType() == Material.SNOW) {
                if (!owned(block)) return false;
                current = ((Snow) block.getBlockData()).getLayers();
            } else if (smallPlant(block.getType())) {
                // A small plant is only covered at the root and when the snow is deep enough.
                if (!s.vegetationSnow() || offset != 0 || !SnowDepth.coversPlant(total)) return false;
            } else if (!block.getType().isAir()) {
                return false;
            }
            if (current < target) {
                // Support is checked per cell, since the cell below may hold fewer than eight
                // layers.
                if (!snowSupportedAt(block, s)) return false;
                Snow data = (Snow) Material.SNOW.createBlockData();
                // A small plant is replaced by a single layer; any other cell goes up by one from
                // its current count.
                data.setLayers(smallPlant(block.getType()) ? 1 : current + 1);
                return edit(block, data.getAsString(), true);
            }
            if (current < 8) return false; // at target and not a full block: nothing above
        }
        return false;
    }

    /** Shelter rays traced so far. */
    public long raysTraced() { return raysTraced; }

    /** Block reads spent on shelter views so far. */
    public long shelterReads() {
        // Reads from replaced views are carried in shelterReadsBefore, so the total only grows.
        return shelterView == null ? 0 : shelterReadsBefore + shelterView.reads();
    }

    boolean windOn(WinterSettings s) {
        return plugin.switches().on(WinterSwitches.Feature.WIND_BLOWN);
    }

    /** The drift strength while the drifts switch is on; off, the depth does not vary. */
    private double drift(WinterSettings s) {
        return plugin.switches().on(WinterSwitches.Feature.DRIFTS) ? s.driftStrength() : 0;
    }

    /**
     * The shelter view for a world, rebuilt when the world or the leaves and plants settings
     * change.
     */
    private ShelterView shelterView(World world, WinterSettings s) {
        // Reused across calls and rebuilt only for a new world or a change in the leaves or plants
        // setting; reset runs on every request.
        boolean leaves = s.windBlown().leavesBlock();
        boolean plants = s.vegetationSnow();
        if (shelterView == null || !world.getUID().equals(shelterWorld)
                || leaves != shelterLeaves || plants != shelterPlants) {
            // The old view's reads are banked before it is replaced.
            if (shelterView != null) shelterReadsBefore += shelterView.reads();
            shelterView = new ShelterView(new ShelterView.Source() {
                @Override public boolean chunkLoaded(int chunkX, int chunkZ) {
                    return world.isChunkLoaded(chunkX, chunkZ);
                }
                @Override public int heightmap(int x, int z) {
                    return world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
                }
                @Override public String material(int x, int y, int z) {
                    return world.getBlockAt(x, y, z).getType().name();
                }
                @Override public boolean own(int x, int y, int z) {
                    return owned(world.getBlockAt(x, y, z));
                }
                @Override public boolean takesSnow(int x, int y, int z) {
                    // takesSnow reads the current settings at call time, not the ones the view was
                    // built with.
                    return groundSupportsSnow(world.getBlockAt(x, y, z), plugin.settings());
                }
                @Override public int minY() { return world.getMinHeight(); }
                @Override public int layers(int x, int y, int z) {
                    return world.getBlockAt(x, y, z).getBlockData()
                            instanceof Snow snow ? snow.getLayers() : 0;
                }
            }, leaves, plants);
            shelterWorld = world.getUID(); shelterLeaves = leaves; shelterPlants = plants;
        }
        shelterView.reset();
        return shelterView;
    }

    /** Add one layer of wind-blown snow to a sheltered surface in this column. */
    private boolean shelterSample(World world, int x, int z, WinterSettings s) {
        if (!windOn(s)) return false;
        // Without trace budget the column has not been decided.
        if (!budget.mayTrace()) { incomplete = true; return false; }
        WinterSettings.WindBlown wind = s.windBlown();
        ShelterView view = shelterView(world, s);
        // Columns Shelter does not treat as candidates for this wind are skipped before any trace.
        if (!Shelter.candidate(view, x, z, wind.wind())) return false;
        double intensity = localAt(world, x + .5, z + .5).snowIntensity();
        if (intensity <= 0) return false;
        // Resume below the surface where the last sample of this column stopped.
        boolean resuming = resumeSurface != null
                && resumeSurface.world().equals(world.getUID())
                && resumeSurface.x() == x && resumeSurface.z() == z;
        // fromY is the surface where the last sample stopped; surfaces above it were already
        // handled.
        int fromY = resuming ? resumeSurface.y() : Integer.MAX_VALUE;
        resumeSurface = null;
        // Each surface in the column, up to the wind's height limit, is tried in turn, and the
        // first one that takes a layer ends the call.
        for (int y : Shelter.surfaces(view, x, z, wind.maxHeight())) {
            if (y > fromY) continue;
            // Out of budget: remember where to go on in timed mode and report the column unfinished.
            if (!budget.mayTrace() || !resuming && !time.more(batch.size())) {
                if (s.timed()) resumeSurface = new TrackedBlocks.Key(world.getUID(), x, y, z);
                incomplete = true;
                return false;
            }
            // The resumed surface skips the time check once, so a column that ran out of time
            // still moves forward on the next tick.
            resuming = false;
            Block cell = world.getBlockAt(x, y, z);
            if (!allowed(cell.getLocation())
                    || s.excludedBiomes().contains(BiomeKeys.key(cell.getBiome()))) continue;
            // Snow that is not ours, or ours over a plant it may not cover, is skipped.
            if (cell.getType() == Material.SNOW
                    && (!owned(cell) || !s.vegetationSnow() && coveredPlant(cell)))
                continue;
            int current = cell.getType() == Material.SNOW
                    ? ((Snow) cell.getBlockData()).getLayers() : 0;
            // The cap is the lower of eight and the wind's maximum layers.
            if (current >= Math.min(8, wind.maxLayers())) continue;
            // Each traced target costs trace budget inside shelterTarget.
            int target = shelterTarget(view, cell, s, intensity);
            if (current >= target) continue;
            Snow data = (Snow) Material.SNOW.createBlockData();
            data.setLayers(smallPlant(cell.getType()) ? 1 : current + 1);
            return edit(cell, data.getAsString(), true);
        }
        return false;
    }

    /**
     * Whether snow in this column sits under something that shelters it from the wind.
     */
    boolean sheltered(Block snow, WinterSettings s) {
        World world = snow.getWorld();
        // Snow above the heightmap has nothing over it.
        if (snow.getY() > world.getHighestBlockYAt(snow.getX(), snow.getZ(),
                HeightMap.MOTION_BLOCKING)) return false;
        // Lower than the shelter view's height for this column means something lies overhead.
        boolean underRoof = snow.getY() < shelterView(world, s).height(snow.getX(), snow.getZ());
        // In timed mode, snow under a roof is watched and rechecked now and then.
        if (underRoof && s.timed()) watchedShelter.add(key(snow));
        return underRoof;
    }

    /**
     * Sheltered snow waiting for a recheck. At most one is queued per sixteen ticks.
     */
    private final LinkedHashSet<TrackedBlocks.Key> watchedShelter = new LinkedHashSet<>();
    /**
     * Ticks left until the next watched cell may move into the recheck queue.
     */
    private int shelterDelay;

    /** Cells whose shelter may have changed and that need a recheck. */
    private final ArrayDeque<TrackedBlocks.Key> recheck = new ArrayDeque<>();
    /**
     * Membership set for recheck; both change together, so each key is queued once.
     */
    private final Set<TrackedBlocks.Key> recheckQueued = new HashSet<>();
    /**
     * Bound on how many keys recheckQueued may hold.
     */
    static final int RECHECK_LIMIT = 4096;

    /**
     * A block was placed: queue our snow in its wind shade for a recheck.
     */
    public void placed(Block placed) {
        // Does nothing unless wind is on.
        WinterSettings s = plugin.settings();
        if (s == null || !windOn(s)) return;
        World world = placed.getWorld();
        WindRay.Wind wind = s.windBlown().wind();
        Shelter.Shade shade = Shelter.Shade.of(wind);
        // Square of reach plus two around the block, so a ray reach of 10 covers 25 by 25 columns.
        int reach = WindRay.horizontalReach(wind) + 2;
        int px = placed.getX(), py = placed.getY(), pz = placed.getZ();
        // Chunks without records are skipped; each chunk is asked once.
        Map<TrackedBlocks.ChunkId, Boolean> records = new HashMap<>();
        UUID id = world.getUID();
        for (int dz = -reach; dz <= reach; dz++)
            for (int dx = -reach; dx <= reach; dx++) {
                int x = px + dx, z = pz + dz;
                TrackedBlocks.ChunkId chunk = new TrackedBlocks.ChunkId(id, x >> 4, z >> 4);
                if (!records.computeIfAbsent(chunk, c -> journal.count(c) > 0)) continue;
                // From the placed block's height down by the wind's maximum height, staying above
                // the world's bottom.
                for (int y = py; y >= py - wind.maxHeight() && y > world.getMinHeight(); y--) {
                    // Only cells in the shade the wind casts from the placed block.
                    if (!shade.test(px, py, pz, x, y, z)) continue;
                    TrackedBlocks.Key key = new TrackedBlocks.Key(id, x, y, z);
                    TrackedBlocks.Entry entry = journal.get(key);
                    // Only live records of ours; released or unknown cells are ignored.
                    if (entry == null || entry.released()) continue;
                    // The recheck queue is bounded.
                    if (recheckQueued.size() < RECHECK_LIMIT && recheckQueued.add(key)) recheck.addLast(key);
                }
            }
    }

    /**
     * Queue the next cell downwind for a recheck, if it is one of ours.
     */
    private void recheckDownwind(Block block, WinterSettings s) {
        // Downwind is one step against the upwind direction, at the same height.
        int[] up = Shelter.upwindStep(s.windBlown().wind());
        TrackedBlocks.Key key = new TrackedBlocks.Key(block.getWorld().getUID(),
                block.getX() - up[0], block.getY(), block.getZ() - up[1]);
        TrackedBlocks.Entry entry = journal.get(key);
        if (entry == null || entry.released() || recheckQueued.size() >= RECHECK_LIMIT) return;
        if (recheckQueued.add(key)) recheck.addLast(key);
    }

    public int rechecksWaiting() { return recheck.size(); }

    private void drainRecheck(WinterSettings s) {
        // Watched cells only matter in timed mode with wind on.
        if (!s.timed() || !windOn(s)) watchedShelter.clear();
        // One watched shelter cell joins the recheck queue every sixteen ticks.
        if (shelterDelay > 0) shelterDelay--;
        if (shelterDelay == 0 && !watchedShelter.isEmpty()
                && time.more(batch.size()) && budget.mayChange()) {
            // Oldest first, since the set keeps insertion order.
            TrackedBlocks.Key key = watchedShelter.iterator().next();
            watchedShelter.remove(key);
            if (recheckQueued.add(key)) recheck.addLast(key);
            shelterDelay = 16;
        }
        // A cell that changed goes back into the queue until it no longer changes.
        int visits = Math.min(256, recheck.size());
        while (visits-- > 0 && budget.mayChange() && budget.mayTrace() && time.more(batch.size())) {
            TrackedBlocks.Key key = recheck.pollFirst();
            recheckQueued.remove(key);
            World world = Bukkit.getWorld(key.world());
            // Cells in missing worlds or unloaded chunks leave the queue.
            if (world == null || !world.isChunkLoaded(key.x() >> 4, key.z() >> 4)) continue;
            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            // Only snow is rechecked, and without ice search.
            if (block.getType() != Material.SNOW || !reconcile(block, s, false)) continue;
            budget.changed();
            if (recheckQueued.add(key)) recheck.addLast(key);
        }
    }

    /**
     * Target layers for a sheltered cell, traced against the wind from its unsheltered depth.
     */
    private int shelterTarget(ShelterView view, Block cell, WinterSettings s, double intensity) {
        // Base depth is what the cell would get unsheltered, from smooth cover without ramps or
        // from the per-column target; Shelter.target then traces upwind, limited by the wind's
        // maximum layers.
        if (intensity <= 0) return 0;
        int base = s.terrain().cover() == SnowCover.Mode.SMOOTH
                ? smooth(cell, s, intensity, false).base()
                : SnowDepth.target(s.layers(), intensity, cell.getX(), cell.getZ(),
                        drift(s), edgeFactor(cell, s));
        if (base <= 0) return 0;
        // A trace is charged as eight rays.
        budget.traced(8);
        raysTraced += 8;
        return Shelter.target(view, cell.getX(), cell.getY(), cell.getZ(),
                s.windBlown().wind(), base, s.windBlown().maxLayers());
    }

    /**
     * Grows on grass only, with room for two cells below the build limit.
     */
    private boolean grow(Block ground, WinterSettings s, SeasonRules.Local here) {
        if (ground.getY() + 2 >= ground.getWorld().getMaxHeight()
                || ground.getType() != Material.GRASS_BLOCK
                || !allowed(ground.getLocation())
                || s.excludedBiomes().contains(BiomeKeys.key(ground.getBiome()))) return false;
        SeasonClock.Now now = new SeasonClock.Now(here.season(), here.progress());
        Block first = ground.getRelative(BlockFace.UP);
        Block upper = first.getRelative(BlockFace.UP);
        long seed = ground.getWorld().getSeed();
        SeasonClock.Season season = now.season();
        // Plants we grew that no longer fit the season are removed first.
        if (SeasonPlants.removeOwned(season, first, upper)) return true;
        // Only air is planted on.
        if (!first.getType().isAir()) return false;
        // The plan is fixed per column by world seed, season and progress; plants are set
        // directly, without the journal.
        switch (SeasonPlants.plan(season, now.progress(), seed, ground.getX(), ground.getZ())) {
            case SHORT -> first.setType(Material.SHORT_GRASS, false);
            // Flower choice follows x parity; odd negative x leaves a remainder of -1 and picks
            // dandelion.
            case FLOWER -> first.setType(ground.getX() % 2 == 0 ? Material.POPPY
                    : Material.DANDELION, false);
            case BERRY -> { first.setBlockData(
                    Bukkit.createBlockData("minecraft:sweet_berry_bush[age=3]"), false);
                SeasonPlants.mark(first, false); }
            case TALL -> {
                // Tall grass needs air for its upper half.
                if (!upper.getType().isAir()) return false;
                first.setBlockData(Bukkit.createBlockData("minecraft:tall_grass[half=lower]"), false);
                upper.setBlockData(Bukkit.createBlockData("minecraft:tall_grass[half=upper]"), false);
                // Marked, so they can be told apart from plants that were already there.
                SeasonPlants.mark(first, true);
                SeasonPlants.mark(upper, true);
            }
            case NONE -> { return false; }
            default -> { }
        }
        return true;
    }

    /**
     * Frost radius for a block: the biome's radius scaled by intensity and by a factor between
     * 0.85 and 1 that is fixed per 3x3 tile.
     */
    private int radius(Block b, WinterSettings s, double intensity) {
        // Ocean biomes use the ocean radius. uneven maps a hash of the tile to 0.85 to 0.9985: a
        // hash remainder of 40 gives 0.91, so inland 10 at intensity 0.5 becomes floor(4.55) = 4.
        int max = BiomeKeys.path(BiomeKeys.key(b.getBiome())).contains("ocean")
                ? s.oceanRadius() : s.inlandRadius();
        double uneven = 0.85 + Math.floorMod(Objects.hash(b.getX() / 3, b.getZ() / 3), 100) / 100.0 * 0.15;
        return (int) Math.floor(max * intensity * uneven);
    }

    /** Largest frost radius for this block's biome. */
    private static int maxRadius(Block b, WinterSettings s) {
        return BiomeKeys.path(BiomeKeys.key(b.getBiome())).contains("ocean")
                ? s.oceanRadius() : s.inlandRadius();
    }

    /**
     * Classifies cells at the water's height for the frost search: still water or our ice,
     * shore three blocks deep, blocked, or unknown where the chunk is not loaded.
     */
    private FrostBudget.Surface shore(Block start, WinterSettings s) {
        // All cells are classified at the start block's height.
        World world = start.getWorld();
        int y = start.getY();
        return (x, z) -> {
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return FrostBudget.Cell.UNKNOWN;
            Block b = world.getBlockAt(x, y, z);
            // Still water and our own ice count alike as water.
            if ((b.getType() == Material.WATER
                    && ((Levelled) b.getBlockData()).getLevel() == 0)
                    || b.getType() == Material.ICE && owned(b))
                return FrostBudget.Cell.WATER;
            // Shore needs a shore material at this height and at the two below, with room above
            // the world's bottom for those reads.
            if (s.shores().contains(b.getType())
                    && y - 2 >= world.getMinHeight()
                    && s.shores().contains(world.getBlockAt(x, y - 1, z).getType())
                    && s.shores().contains(world.getBlockAt(x, y - 2, z).getType()))
                return FrostBudget.Cell.SHORE;
            return FrostBudget.Cell.BLOCKED;
        };
    }

    private boolean edit(Block b, String next, boolean formEvent) {
        TrackedBlocks.Key key = key(b);
        TrackedBlocks.Entry previous = journal.get(key);
        // The ceiling only stops new cells; a cell already held may change.
        if (previous == null && journal.held() >= limit()) {
            // The limit callback fires only when limitHit goes from zero to the ceiling.
            if (limitHit == 0) plugin.trackingLimitReached(limit());
            limitHit = (int) Math.min(Integer.MAX_VALUE, limit());
            return false;
        }
        String current = b.getBlockData().getAsString();
        // No op for a cell that already has the wanted data.
        if (current.equals(next)) return false;
        // A record that no longer accepts the block means someone else changed it; reconcile deals
        // with that.
        if (previous != null && !previous.accepts(current)) return false;
        // Other plugins may cancel or change a formation.
        if (formEvent) {
            // Listeners see the proposed state; a cancel, a change to the block or a changed
            // proposal all drop the edit.
            BlockState proposed = b.getState();
            proposed.setBlockData(Bukkit.createBlockData(next));
            BlockFormEvent event = new BlockFormEvent(b, proposed);
            applying = true;
            try { Bukkit.getPluginManager().callEvent(event); }
            finally { applying = false; }
            if (event.isCancelled() || !b.getBlockData().getAsString().equals(current)
                    || !proposed.getBlockData().getAsString().equals(next)) return false;
        }
        // One planned edit per block at a time.
        if (busy(key)) return false;
        // before is the data now, so apply can tell whether the block changed before the op lands.
        queue(new Op(key, current, next, plugin.generation(), formEvent, false));
        return true;
    }

    /**
     * No release while an op is planned for the cell, keeping one op per cell.
     */
    private void queueRelease(TrackedBlocks.Key key) {
        if (busy(key)) return;
        queue(new Op(key, null, null, plugin.generation(), false, true));
    }

    /**
     * Frost is always woken for the op's chunk; snow only while settling, over the snow reach.
     */
    private void queue(Op op) {
        batch.add(op);
        ChunkKey chunk = chunk(op.key);
        pending.add(chunk);
        frostRounds.wake(chunk);
        if (rounds.settling()) wakeSnowNear(op.key.world(), op.key.x(), op.key.z(), snowReach());
    }

    private static ChunkKey chunk(TrackedBlocks.Key key) {
        return new ChunkKey(key.world(), key.x() >> 4, key.z() >> 4);
    }

    /**
     * Clears recorded and inFlight before applying, so a new batch can be flushed this same cycle.
     */
    private boolean drain() {
        if (recorded == null) return true;
        // Apply the batch the journal recorded last cycle.
        List<Op> ops = inFlight;
        List<TrackedBlocks.Entry> entries = recorded;
        recorded = null;
        inFlight = List.of();
        try {
            // Entries line up with ops by index, as flush sent them.
            for (int i = 0; i < ops.size(); i++) apply(ops.get(i), entries.get(i));
            return true;
        } catch (Exception failure) {
            plugin.storageFailure(failure);
            return false;
        }
    }

    /** One recorded edit, checked against the world at the moment it lands. */
    private void apply(Op op, TrackedBlocks.Entry entry) {
        // No entry, a release or a dropped op: nothing to write.
        if (entry == null || op.release || op.dropped) return;
        TrackedBlocks.Key key = op.key;
        String before = op.before;
        String after = op.after;
        World world = Bukkit.getWorld(key.world());
        // A cancelled op releases the record made for it instead of writing.
        if (op.cancelled) {
            queueRelease(key);
            return;
        }
        if (world == null || !world.isChunkLoaded(key.x() >> 4, key.z() >> 4)) return;
        // An op planned under an older generation is skipped.
        if (op.generation != plugin.generation()) return;
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (!block.getBlockData().getAsString().equals(before)) {
            // The block changed since the edit was planned: let go of it.
            queueRelease(key);
            return;
        }
        // Formations need the plugin to control the world, snow laying on and the place allowed at
        // landing time.
        if (op.form && (!plugin.controls(world)
                || !plugin.switches().laysSnow() || !allowed(block.getLocation()))) return;
        // Support may have gone since the edit was planned.
        boolean snowForm = op.form && after.startsWith("minecraft:snow[");
        if (snowForm && (!snowSupportedAt(block, plugin.settings())
                || smallPlant(block.getType()) && !plugin.settings().vegetationSnow())) return;
        if (op.form) {
            // The form event fires again at landing, as listeners may refuse now what they allowed
            // at planning.
            BlockState state = block.getState();
            state.setBlockData(Bukkit.createBlockData(after));
            BlockFormEvent event = new BlockFormEvent(block, state);
            applying = true;
            try { Bukkit.getPluginManager().callEvent(event); }
            finally { applying = false; }
            if (event.isCancelled() || !state.getBlockData().getAsString().equals(after)
                    || !block.getBlockData().getAsString().equals(before)) return;
        }
        // Listeners may have changed the world in between.
        if (snowForm && (!snowSupportedAt(block, plugin.settings())
                || smallPlant(block.getType()) && !plugin.settings().vegetationSnow())) return;
        // false: no physics update for the neighbours.
        block.setBlockData(Bukkit.createBlockData(after), false);
        // Landing on the original data ends the record.
        if (after.equals(entry.original())) journal.forget(key);
    }

    /**
     * Commits whatever the journal holds; a batch still in flight is not applied here.
     */
    @Override public void close() { journal.commit(); }
}
