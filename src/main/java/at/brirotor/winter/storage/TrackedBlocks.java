/*
 * Keeps, for each loaded chunk, sorted parallel arrays of packed block-state ids, and writes each
 * chunk's record through Storage when commit runs. A chunk must go through load before change,
 * releaseOne, forget or edited can act on it. Each of those methods only marks the chunk dirty;
 * commit, which the public mutators and load call, turns the dirty set into storage writes.
 * Block-state strings are interned into one palette that every chunk shares, and each record packs
 * palette ids with a released flag. Bulk edits use two shared side tables: a recent-release map
 * fed by release and forget, and a per-chunk memory of the values an edit took, grouped by edit
 * per world. The counters active, released and rememberedTotal mirror the per-chunk data and
 * change with every insert, removal and flag change.
 */
package at.brirotor.winter.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.zip.CRC32;

/**
 * Remembers, for every block Winter may freeze, the block state that was there before.
 *
 * Records are kept per chunk while the chunk is loaded and written through {@link Storage} as one
 * compact byte record per chunk. Each tracked position holds three block states:
 *
 *   - the block before any snow,
 *   - the block Winter placed before its latest change,
 *   - the block Winter places now.
 *
 * A released position keeps only its original state. Positions are stored as
 * {@code y << 8 | z << 4 | x} within the chunk, sorted, so lookups are a single binary search.
 *
 * Tracked positions that bulk edits replaced are remembered per world, up to
 * {@link #EDIT_MEMORY_LIMIT} positions, so undoing such an edit can track Winter's blocks again.
 */
public final class TrackedBlocks {

    /** Most positions per world that the bulk-edit memory keeps before forgetting the oldest edit. */
    public static final int EDIT_MEMORY_LIMIT = 100_000;

    /** How long a released or forgotten position still counts as recent when a bulk edit touches it. */
    public static final long RECENT_RELEASE_NANOS = 60_000_000_000L;

    /** Hard cap on remembered recent releases, checked on every add. */
    static final int RECENT_RELEASE_LIMIT = 65_536;

    /** The chunk-record encoding version, written as the first byte of every record. */
    static final int FORMAT = 1;

    /**
     * Each of the three ids packed into one value gets this many bits, so together they fill bits
     * 0 to 62 and leave bit 63 for RELEASED. The palette can therefore hold at most 2^21 distinct
     * states.
     */
    private static final int ID_BITS = 21;
    private static final int ID_MASK = (1 << ID_BITS) - 1;
    private static final long RELEASED = 1L << 63;

    /** A block position in a world. */
    public record Key(UUID world, int x, int y, int z) {}

    /** Where one chunk's records are read from and written to. */
    public interface Storage {
        /** The chunk's record bytes when one is stored, null otherwise. */
        byte[] read(ChunkId chunk);

        /** Stores the encoded record (null to delete it). */
        void write(ChunkId chunk, byte[] bytes);
    }

    /** A chunk's position in a world. */
    public record ChunkId(UUID world, int x, int z) {
        /**
         * The arithmetic shift rounds toward negative infinity, so block x = -1 falls in chunk -1,
         * not chunk 0.
         */
        public static ChunkId of(Key key) {
            return new ChunkId(key.world(), key.x() >> 4, key.z() >> 4);
        }
    }

    /** Reads the block state currently at a position. */
    public interface Blocks {
        /**
         * May return null when no state can be read; merge then skips the legacy line for that
         * position.
         */
        String at(int x, int y, int z);
    }

    /** The cells one modification touched, and what each now holds. */
    public interface EditedCells {
        UUID world();

        int chunkX();

        int chunkZ();

        /** True when the cells were written back by an undo rather than edited anew. */
        boolean undo();

        /** Identifies the edit these cells came from, across every chunk it touched. */
        UUID edit();

        int size();

        /**
         * These are world block coordinates; only the low four bits of x and z are used, because
         * the chunk comes from chunkX and chunkZ.
         */
        int x(int index);

        int y(int index);

        int z(int index);

        /** The state after the edit, as an index readable through {@link #text(int)}. */
        int afterId(int index);

        String text(int stateId);
    }

    /**
     * What applying one modification did: positions forgotten, released, kept as they were, and
     * tracked again after an undo.
     */
    public record EditOutcome(int forgotten, int released, int kept, int retracked) {
        public static final EditOutcome NONE = new EditOutcome(0, 0, 0, 0);
    }

    /** One chunk in column order: parallel sorted arrays for lookups by position. */
    static final class Records {
        /**
         * pos and val are parallel arrays. Slots 0 to n-1 are in use, and pos is strictly
         * ascending there, which find relies on; slots past n are spare capacity.
         */
        int[] pos = new int[0];
        long[] val = new long[0];
        int n;
        /**
         * Counts the slots whose value lacks the RELEASED flag; n - active is the released count
         * that count() adds to the totals.
         */
        int active;
        /** The session that migrated legacy journal lines into this chunk, or null. */
        UUID migrated;
        /** True once the stored bytes of this chunk could not be read or parsed. */
        boolean broken;

        /**
         * Returns the slot when the position is found. Otherwise it returns -(insertion point) -
         * 1, which callers turn back into the slot with -slot - 1.
         */
        int find(int position) {
            return Arrays.binarySearch(pos, 0, n, position);
        }

        /**
         * slot must be the insertion point from find, or pos loses its order. Capacity grows by
         * half and to at least 8; for example, a full array of 8 grows to 12.
         */
        void insert(int slot, int position, long value) {
            if (n == pos.length) {
                int grown = Math.max(8, n + (n >> 1));
                pos = Arrays.copyOf(pos, grown);
                val = Arrays.copyOf(val, grown);
            }
            System.arraycopy(pos, slot, pos, slot + 1, n - slot);
            System.arraycopy(val, slot, val, slot + 1, n - slot);
            pos[slot] = position;
            val[slot] = value;
            n++;
        }

        /**
         * Shrinks to twice the remaining count once the arrays exceed 32 slots and fewer than a
         * quarter of them are used; for example, 64 slots with 15 left become 30. Callers adjust
         * active themselves.
         */
        void removeAt(int slot) {
            System.arraycopy(pos, slot + 1, pos, slot, n - slot - 1);
            System.arraycopy(val, slot + 1, val, slot, n - slot - 1);
            n--;
            if (pos.length > 32 && n < pos.length / 4) {
                pos = Arrays.copyOf(pos, n * 2);
                val = Arrays.copyOf(val, n * 2);
            }
        }
    }

    private final Storage storage;
    private final LegacyJournal legacy;
    /**
     * Mark written into records that this instance migrates; a stored mark equal to it means the
     * migration happened in this session.
     */
    private final UUID session;
    private final Consumer<String> warn;

    /** Shared strings: the same block states recur in every chunk, so they are stored once and referenced by number. */
    private final List<String> palette = new ArrayList<>();
    /**
     * Reverse index of palette. The two grow together only in id() and nothing is ever removed, so
     * a palette id stays valid for the life of this object.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    /**
     * Only chunks present here can change; for a missing chunk, change, releaseOne, forget and
     * edited do nothing.
     */
    private final Map<ChunkId, Records> chunks = new HashMap<>();
    /** Chunk records that could not be parsed; each is warned about once until it reads cleanly. */
    private final Set<ChunkId> damaged = new HashSet<>();

    /**
     * Returns a copy, so callers cannot alter the set that suppresses repeated warnings.
     */
    public Set<ChunkId> damagedChunks() {
        return Set.copyOf(damaged);
    }

    /** Chunks whose record changed since it was last written to storage. */
    private final Set<ChunkId> dirty = new LinkedHashSet<>();

    /**
     * Totals over every loaded chunk. They stay equal to the sums of each Records' active and n -
     * active through count() on load and unload and through each mutation.
     */
    private int active;
    private int released;

    public TrackedBlocks(Storage storage, LegacyJournal legacy, UUID session,
                         Consumer<String> warn) {
        this.storage = storage;
        this.legacy = legacy;
        this.session = session;
        // A null consumer becomes a no-op, so warn can be called without a check.
        this.warn = warn == null ? message -> {} : warn;
    }

    /**
     * Interns a state: a known string returns its id, and a new one is appended. Once ID_MASK + 1
     * states exist, a further id would not fit in ID_BITS, so the call throws instead.
     */
    private int id(String state) {
        Integer known = ids.get(state);
        if (known != null) return known;
        if (palette.size() > ID_MASK) throw new IllegalStateException("Too many different block states tracked");
        palette.add(state);
        ids.put(state, palette.size() - 1);
        return palette.size() - 1;
    }

    /**
     * One 64-bit number per position: the block before Winter, the block Winter last wrote, the block
     * Winter writes now, and bit 63 as a flag that Winter has let this position go.
     */
    private static long pack(int original, int previous, int expected) {
        // Example: original 3, previous 5 and expected 5 give 3 | 5 << 21 | 5 << 42. A released
        // value keeps only the original id and bit 63.
        return original | ((long) previous << ID_BITS) | ((long) expected << (2 * ID_BITS));
    }

    private static int original(long value) { return (int) (value & ID_MASK); }
    private static int previous(long value) { return (int) ((value >>> ID_BITS) & ID_MASK); }
    /**
     * The mask strips bit 63, so a released flag never leaks into the expected id.
     */
    private static int expected(long value) { return (int) ((value >>> (2 * ID_BITS)) & ID_MASK); }
    private static boolean isReleased(long value) { return (value & RELEASED) != 0; }

    /**
     * Orders positions layer by layer: y sits in the high bits, then z and x take four bits each.
     * Negative y works because y << 8 leaves the low eight bits zero; for example, y = -1, z = 2,
     * x = 3 gives -256 | 35 = -221.
     */
    static int local(Key key) {
        return (key.y() << 8) | ((key.z() & 15) << 4) | (key.x() & 15);
    }

    /**
     * Inverse of local. position >> 8 is arithmetic, so -221 yields y = -1 again, and the chunk
     * coordinates supply the high bits of x and z.
     */
    private static Key key(ChunkId chunk, int position) {
        return new Key(chunk.world(), (chunk.x() << 4) + (position & 15), position >> 8,
                (chunk.z() << 4) + ((position >> 4) & 15));
    }

    private Entry entry(Key key, long value) {
        // A released value has zeros in its previous and expected bits, so all three strings are
        // set to the original rather than read from palette slot 0.
        if (isReleased(value)) {
            String original = palette.get(original(value));
            return new Entry(key, original, original, original, true);
        }
        return new Entry(key, palette.get(original(value)),
                palette.get(previous(value)), palette.get(expected(value)), false);
    }

    /** True when the chunk's records are loaded in memory (possibly empty). */
    public boolean loaded(ChunkId chunk) {
        return chunks.containsKey(chunk);
    }

    /** Reads a chunk's records, naming the world by its id in diagnostics. */
    public void load(ChunkId chunk, Blocks blocks) {
        load(chunk, blocks, chunk.world().toString());
    }

    /**
     * As {@link #load(ChunkId, Blocks)}, naming the world in diagnostics. A record that cannot be parsed
     * warns once and leaves the chunk empty in memory and untouched in storage. Legacy journal lines for
     * the chunk are migrated the first time it loads.
     */
    public void load(ChunkId chunk, Blocks blocks, String worldName) {
        // Loading twice does nothing; the records already in memory stay in force.
        if (chunks.containsKey(chunk)) return;
        Records r = new Records();
        byte[] data = storage.read(chunk);
        if (data == null) damaged.remove(chunk);    // a confirmed empty read heals the damaged state
        if (data != null) {
            try {
                // decode interns the record's strings into the shared palette as it reads. After a
                // failure those entries remain in the palette, but no record refers to them.
                decode(data, r);
                damaged.remove(chunk);
            } catch (IOException | RuntimeException failure) {
                // The chunk answers queries as an empty record and is never written.
                r = new Records();
                // broken makes write skip this chunk and makes change, releaseOne, forget and
                // edited return early, so the stored bytes survive until they read cleanly.
                r.broken = true;
                // damaged.add returns false for a chunk already warned about, so reloading the
                // same bad chunk stays quiet.
                if (damaged.add(chunk)) {
                    warn.accept("Winter record in " + worldName + " of chunk " + chunk.x()
                            + "," + chunk.z() + " could not be read (" + failure.getMessage()
                            + "); the plugin leaves this chunk alone and keeps the stored data unchanged");
                }
            }
        }
        chunks.put(chunk, r);
        // Runs before merge, so merge's own increments to active and released come on top of this
        // chunk's share instead of being counted twice.
        count(r, 1);
        // Migration runs at most once per record. The saved session mark shows whether it is still
        // pending, was done in this session, or was done in an earlier one.
        if (legacy != null && !r.broken && legacy.has(chunk)) {
            if (r.migrated == null) {
                merge(chunk, r, blocks);
                r.migrated = session;
                // Marking the chunk dirty writes the mark even when merge imported nothing,
                // because write keeps a marked empty record rather than deleting it.
                dirty.add(chunk);
            } else if (!r.migrated.equals(session)) {
                // Migrated in an earlier session; the legacy lines are no longer needed.
                legacy.drop(chunk);
            }
        }
        // Writes the migrated record, together with any chunks that earlier calls left dirty.
        commit();
    }

    /**
     * Imports the legacy journal lines of a chunk for positions that have no record yet. Released lines
     * are imported as released; the others only when the current block differs from the original and is
     * one the line accepts.
     */
    private void merge(ChunkId chunk, Records r, Blocks blocks) {
        for (LegacyJournal.Line line : legacy.lines(chunk)) {
            Key key = line.key();
            int position = local(key);
            int slot = r.find(position);
            if (slot >= 0) continue; // An existing record takes precedence over the legacy journal.
            if (line.released()) {
                // -slot - 1 keeps pos sorted. A released import raises only the global released
                // count: count() has already run for this chunk, and r.active excludes released
                // slots.
                r.insert(-slot - 1, position, RELEASED | id(line.original()));
                released++;
                continue;
            }
            String current = blocks.at(key.x(), key.y(), key.z());
            // Skips positions whose block cannot be read, already shows the original, or is not a
            // block the line recognises.
            if (current == null || current.equals(line.original()) || !line.accepts(current)) continue;
            int stateId = id(current);
            // Both previous and expected take the current block, because it is the only placed
            // state known here.
            r.insert(-slot - 1, position, pack(id(line.original()), stateId, stateId));
            r.active++;
            active++;
            // Counts only active imports; released legacy lines are not included.
            migratedPositions++;
        }
    }

    /** Writes a chunk's pending records and drops it from memory. */
    public void unload(ChunkId chunk) {
        // A dirty chunk is written before it leaves memory. count(r, -1) then removes exactly what
        // this chunk contributed to the totals.
        if (dirty.remove(chunk)) write(chunk);
        Records r = chunks.remove(chunk);
        if (r != null) count(r, -1);
    }

    public void unloadWorld(UUID world) {
        // Copies the keys first, because unload removes entries from the map being walked.
        for (ChunkId chunk : List.copyOf(chunks.keySet())) {
            if (chunk.world().equals(world)) unload(chunk);
        }
    }

    private void count(Records r, int sign) {
        active += sign * r.active;
        released += sign * (r.n - r.active);
    }

    /** One remembered block: what was there, what Winter placed before, and what Winter places now. */
    public record Entry(Key key, String original, String previous, String expected, boolean released) {
        public boolean accepts(String blockData) {
            // A released entry accepts nothing. Otherwise either placed state matches, so a cell
            // still showing the block placed before the latest change also counts.
            return !released && (expected.equals(blockData) || previous.equals(blockData));
        }

        /** True when the block is one this entry accepts and not the original block. */
        public boolean winterBlock(String blockData) {
            return accepts(blockData) && !original.equals(blockData);
        }
    }

    /**
     * A record value taken by an edit, paired with that edit, so listLost can charge the right
     * edit when the position is taken again.
     */
    private record Former(long val, UUID edit) {}

    /** The positions one edit left in memory, so the whole edit can be forgotten at once. */
    private static final class EditList {
        /**
         * chunks and positions are parallel lists: entry i holds the positions taken in
         * chunks.get(i), one entry per remember call.
         */
        final List<ChunkId> chunks = new ArrayList<>();
        final List<int[]> positions = new ArrayList<>();
        /** Positions still held by this edit; the list is dropped once none remain. */
        int live;
    }

    /**
     * Returns null for an unloaded chunk or an untracked position; a released position returns an
     * entry with released set.
     */
    public Entry get(Key key) {
        Records r = chunks.get(ChunkId.of(key));
        if (r == null) return null;
        int slot = r.find(local(key));
        return slot < 0 ? null : entry(key, r.val[slot]);
    }

    public int size() {
        return active;
    }

    /** Entries held in memory, including released ones. */
    public int held() {
        return active + released;
    }

    public int loadedChunks() {
        return chunks.size();
    }

    /** Size of the legacy journal still pending. */
    public int legacyPending() {
        return legacy == null ? 0 : legacy.size();
    }

    /** Positions migrated from the legacy journal. */
    public int migrated() {
        return migratedPositions;
    }

    private int migratedPositions;

    /** Chunks that currently hold any records (active or released), for periodic cleanup. */
    public List<ChunkId> chunksWithRecords() {
        List<ChunkId> out = new ArrayList<>();
        for (Map.Entry<ChunkId, Records> e : chunks.entrySet()) {
            if (e.getValue().n > 0) out.add(e.getKey());
        }
        return out;
    }

    public int count(ChunkId chunk) {
        Records r = chunks.get(chunk);
        return r == null ? 0 : r.n;
    }

    public int active(ChunkId chunk) {
        Records r = chunks.get(chunk);
        return r == null ? 0 : r.active;
    }

    /** Index of the first non-released record at or after the cursor in column order (wrapping), or -1. */
    public int nextActive(ChunkId chunk, int from) {
        Records r = chunks.get(chunk);
        if (r == null || r.active == 0 || r.n == 0) return -1;
        // floorMod brings any cursor into range; for example, n = 5 and from = 7 start at slot 2
        // and check slots 2, 3, 4, 0 and 1.
        int start = Math.floorMod(from, r.n);
        for (int i = 0; i < r.n; i++) {
            int slot = start + i < r.n ? start + i : start + i - r.n;
            if (!isReleased(r.val[slot])) return slot;
        }
        return -1;
    }

    public Key keyAt(ChunkId chunk, int index) {
        Records r = chunks.get(chunk);
        // index is a slot in column order, as nextActive returns. Inserts and removals shift
        // slots, so an index holds only until the next change.
        return r == null || index < 0 || index >= r.n ? null : key(chunk, r.pos[index]);
    }

    /**
     * Records that Winter is about to place {@code next} at this position, provided the position is
     * still untracked or {@code current} is Winter's intended or previous state there, and writes the
     * change. Returns the new entry, or null when the change is refused.
     */
    public Entry intent(Key key, String current, String next) {
        // change only marks the chunk dirty; commit writes it at once.
        Entry out = change(key, current, next);
        commit();
        return out;
    }

    /** A single operation inside an ordered mixed batch. */
    public record Request(Key key, String current, String next, boolean release) {}

    /**
     * Applies ordered intents and releases, writing the changed chunks once at the end. The same rule
     * as {@link #intent(Key, String, String)} applies to every freeze operation.
     *
     * @return one result per request, in the supplied order; releases hold {@code null}.
     */
    public List<Entry> apply(List<Request> requests) {
        List<Entry> out = new ArrayList<>(requests.size());
        // Requests run in order, so each one sees the state the earlier ones left. A release
        // followed by an intent for the same key is refused, because released positions accept
        // nothing.
        for (Request r : requests) {
            if (r.release()) {
                releaseOne(r.key());
                out.add(null);
            } else {
                out.add(change(r.key(), r.current(), r.next()));
            }
        }
        commit();
        return out;
    }

    private Entry change(Key key, String current, String next) {
        ChunkId chunk = ChunkId.of(key);
        Records r = chunks.get(chunk);
        // Returns null when the chunk is not loaded or its record is broken.
        if (r == null || r.broken) return null;
        int position = local(key);
        int slot = r.find(position);
        int original;
        if (slot >= 0) {
            long existing = r.val[slot];
            // An existing record must still show a placed state. Its original is carried over, so
            // repeated changes never lose the block that was there before any snow.
            if (isReleased(existing) || !entry(key, existing).accepts(current)) return null;
            original = original(existing);
        } else {
            // An untracked position takes its current block as the original.
            original = id(current);
        }
        // Example with states a, b and c: changing an untracked cell from a to b packs original a,
        // previous a and expected b. A later change from b to c keeps a, sets previous to b and
        // expected to c.
        long value = pack(original, id(current), id(next));
        if (slot >= 0) {
            r.val[slot] = value;
        } else {
            r.insert(-slot - 1, position, value);
            r.active++;
            active++;
        }
        dirty.add(chunk);
        return entry(key, value);
    }

    /** Marks one position released, keeping only its original state. */
    public void release(Key key) {
        releaseOne(key);
        commit();
    }

    private void releaseOne(Key key) {
        ChunkId chunk = ChunkId.of(key);
        Records r = chunks.get(chunk);
        if (r == null || r.broken) return;
        int slot = r.find(local(key));
        if (slot < 0 || isReleased(r.val[slot])) return;
        // Saves the full value in the recent map before the flag overwrites it, so a bulk edit
        // arriving within the window can still remember previous and expected.
        recent(key, chunk, r.val[slot]);
        r.val[slot] = RELEASED | original(r.val[slot]); // only the original state and the flag are kept
        r.active--;
        active--;
        released++;
        dirty.add(chunk);
    }

    /** Removes a tracked position's record entirely, remembering it as recently released. */
    public void forget(Key key) {
        ChunkId chunk = ChunkId.of(key);
        Records r = chunks.get(chunk);
        if (r == null || r.broken) return;
        int slot = r.find(local(key));
        if (slot < 0 || isReleased(r.val[slot])) return;
        recent(key, chunk, r.val[slot]);
        // Unlike releaseOne, this removes the slot, so an emptied chunk can be deleted from
        // storage. released is untouched because the record was active.
        r.removeAt(slot);
        r.active--;
        active--;
        dirty.add(chunk);
    }

    /**
     * Per chunk, maps a position to the value an edit took. An entry leaves when an undo retracks
     * it, when a newer edit takes the same position, or when remember drops the oldest edit.
     */
    private final Map<ChunkId, Map<Integer, Former>> memory = new HashMap<>();
    /**
     * Per world, edits in insertion order; the first key is the oldest edit and is dropped first.
     */
    private final Map<UUID, LinkedHashMap<UUID, EditList>> memoryEdits = new HashMap<>();
    /**
     * Per-world count of positions in memory, checked against EDIT_MEMORY_LIMIT.
     */
    private final Map<UUID, Integer> memorySize = new HashMap<>();
    /**
     * Worlds already warned about a dropped edit; each world is warned once for the life of this
     * object.
     */
    private final Set<UUID> memoryWarned = new HashSet<>();
    private int rememberedTotal;

    /** Positions remembered from bulk edits, across all worlds. */
    public int remembered() {
        return rememberedTotal;
    }

    /** Recently released or forgotten positions: value, time and sequence number per position. */
    private final Map<ChunkId, Map<Integer, long[]>> recent = new HashMap<>();
    /** Insertion order of the recent positions, so the oldest are dropped past the limit. */
    private final ArrayDeque<Object[]> recentOrder = new ArrayDeque<>();
    /**
     * Number of positions in recent; drops whenever an entry leaves that map.
     */
    private int recentSize;
    private LongSupplier clock = System::nanoTime;
    /**
     * Stamped on each recent entry, so a stale recentOrder item can be told apart from a newer
     * release of the same position.
     */
    private long recentSeq;

    public void clock(LongSupplier value) {
        clock = Objects.requireNonNull(value, "value");
    }

    private void recent(Key key, ChunkId chunk, long value) {
        int position = local(key);
        long seq = ++recentSeq;
        long[] before = recent.computeIfAbsent(chunk, c -> new HashMap<>())
                .put(position, new long[] {value, clock.getAsLong(), seq});
        // Releasing the same position again replaces its entry without growing recentSize, but
        // still queues a new order item.
        if (before == null) recentSize++;
        recentOrder.addLast(new Object[] {chunk, position, seq});
        // The queue, not recentSize, is held to RECENT_RELEASE_LIMIT. Stale items, for replaced
        // entries or ones edited already took, also count toward it and are discarded without
        // touching the map.
        while (recentOrder.size() > RECENT_RELEASE_LIMIT) {
            Object[] old = recentOrder.pollFirst();
            Map<Integer, long[]> map = recent.get((ChunkId) old[0]);
            long[] stored = map == null ? null : map.get((Integer) old[1]);
            // Only drop the entry when a later release has not replaced it.
            if (stored != null && stored[2] == (Long) old[2]) {
                map.remove((Integer) old[1]);
                recentSize--;
                if (map.isEmpty()) recent.remove((ChunkId) old[0]);
            }
        }
    }

    /**
     * Applies one edit's cells to the chunk's records. A forward edit forgets positions that hold their
     * original block again, releases those that still hold Winter's state, and keeps the rest; the
     * records it took, together with recent releases, are remembered for the edit. An undo tracks a
     * remembered position again when its cell holds Winter's state once more.
     */
    public EditOutcome edited(EditedCells cells) {
        ChunkId chunk = new ChunkId(cells.world(), cells.chunkX(), cells.chunkZ());
        Records r = chunks.get(chunk);
        if (r == null || r.broken) return EditOutcome.NONE;
        Map<Integer, Former> remembered = memory.get(chunk);
        boolean undo = cells.undo();
        // Recent releases matter only to forward edits; an undo looks only at remembered values.
        Map<Integer, long[]> lately = undo ? null : recent.get(chunk);
        if (r.n == 0 && remembered == null && lately == null) return EditOutcome.NONE;
        // An undo with nothing remembered here, or a forward edit with no active record and no
        // recent release, cannot change anything.
        if (undo ? remembered == null : r.active == 0 && lately == null) return EditOutcome.NONE;
        long now = clock.getAsLong();
        // Caches the edit's own state ids against shared palette ids, so each distinct text is
        // looked up once per call.
        Map<Integer, Integer> cache = new HashMap<>();
        int forgotten = 0, released = 0, kept = 0, retracked = 0;
        // Positions and values a forward edit took from the records, remembered for a later undo.
        int[] took = undo ? null : new int[Math.min(cells.size(), Math.max(r.active, 1))];
        long[] tookVal = undo ? null : new long[took.length];
        int tookCount = 0;
        boolean changed = false;
        int size = cells.size();
        for (int i = 0; i < size; i++) {
            // The same packing as local(Key), computed from the cell's coordinates.
            int position = (cells.y(i) << 8) | ((cells.z(i) & 15) << 4) | (cells.x(i) & 15);
            if (undo) {
                Former former = remembered == null ? null : remembered.get(position);
                if (former == null) continue;
                // -1 means the state was never interned, so it cannot equal any tracked id.
                int after = palette(cache, cells, cells.afterId(i));
                long formerValue = former.val();
                // Only a cell that holds Winter's state again is tracked again.
                if (after < 0 || after == original(formerValue)
                        || (after != expected(formerValue) && after != previous(formerValue))) continue;
                int slot = r.find(position);
                if (slot < 0) {
                    // The remembered value comes back either as a new slot or over a released one,
                    // and the chunk and global counters move to active to match.
                    r.insert(-slot - 1, position, formerValue);
                    r.active++;
                    active++;
                    changed = true;
                } else if (isReleased(r.val[slot])) {
                    r.val[slot] = formerValue;
                    r.active++;
                    active++;
                    this.released--;
                    changed = true;
                }
                // The memory entry and its edit's live count drop together, so a fully undone edit
                // disappears from memoryEdits.
                remembered.remove(position);
                memoryRemoved(chunk, 1);
                listLost(chunk.world(), former.edit(), 1);
                retracked++;
                continue;
            }
            // Nothing left in this chunk that the edit could take.
            if (r.active == 0 && lately == null) break;
            int slot = r.find(position);
            if (slot < 0 || isReleased(r.val[slot])) {
                // A touched position that is no longer actively tracked is looked up among recent
                // releases. remove takes the entry, so each release is used at most once.
                long[] gone = lately == null ? null : lately.remove(position);
                if (gone != null) {
                    recentSize--;
                    // Only releases within the recent window are remembered for the edit.
                    if (now - gone[1] <= RECENT_RELEASE_NANOS) {
                        if (tookCount == took.length) {
                            took = Arrays.copyOf(took, took.length * 2);
                            tookVal = Arrays.copyOf(tookVal, took.length);
                        }
                        took[tookCount] = position;
                        tookVal[tookCount++] = gone[0];
                    }
                }
                continue;
            }
            long existing = r.val[slot];
            int after = palette(cache, cells, cells.afterId(i));
            // Every active position the edit touches is remembered with its full value, whatever
            // branch follows, so an undo can restore it.
            if (tookCount == took.length) {
                took = Arrays.copyOf(took, took.length * 2);
                tookVal = Arrays.copyOf(tookVal, took.length);
            }
            took[tookCount] = position;
            tookVal[tookCount++] = existing;
            // The cell shows the original again, so the record is no longer needed and is removed.
            if (after == original(existing)) {
                r.removeAt(slot);
                r.active--;
                active--;
                forgotten++;
                changed = true;
            } else if (after >= 0 && (after == expected(existing) || after == previous(existing))) {
                r.val[slot] = RELEASED | original(existing);
                r.active--;
                active--;
                this.released++;
                released++;
                changed = true;
            } else {
                // Any other block, including text the palette has never seen, leaves the record
                // active.
                kept++;
            }
        }
        // Drops the chunk's emptied recent map, so a later edit's early exit sees lately == null.
        if (lately != null && lately.isEmpty()) recent.remove(chunk);
        if (tookCount > 0) {
            // The arrays are trimmed to tookCount before the edit's list stores them.
            remember(chunk, cells.edit(), Arrays.copyOf(took, tookCount), Arrays.copyOf(tookVal, tookCount));
        }
        // Only changed records are written. Remembering alone does not dirty the chunk, because
        // memory is never stored.
        if (changed) {
            dirty.add(chunk);
            commit();
        }
        return new EditOutcome(forgotten, released, kept, retracked);
    }

    /** Maps an edit-local state id to the shared palette id, or -1 when unknown, caching per edit. */
    private int palette(Map<Integer, Integer> cache, EditedCells cells, int stateId) {
        Integer known = cache.get(stateId);
        if (known != null) return known;
        // Unknown text maps to -1 and is cached as -1 for the rest of the call.
        Integer id = ids.get(cells.text(stateId));
        int out = id == null ? -1 : id;
        cache.put(stateId, out);
        return out;
    }

    private void remember(ChunkId chunk, UUID edit, int[] positions, long[] values) {
        Map<Integer, Former> byPos = memory.computeIfAbsent(chunk, k -> new HashMap<>());
        LinkedHashMap<UUID, EditList> edits = memoryEdits.computeIfAbsent(chunk.world(), w -> new LinkedHashMap<>());
        EditList list = edits.computeIfAbsent(edit, e -> new EditList());
        list.chunks.add(chunk);
        list.positions.add(positions);
        int added = 0;
        for (int i = 0; i < positions.length; i++) {
            // A position that another edit already remembers moves to this one. The older edit's
            // live count drops, and that edit is forgotten once it holds none.
            Former before = byPos.put(positions[i], new Former(values[i], edit));
            list.live++;
            if (before == null) added++;
            else listLost(chunk.world(), before.edit(), 1); // the older edit no longer holds this position
        }
        // Only new positions grow the world's size, because a replaced position was already
        // counted.
        int size = memorySize.merge(chunk.world(), added, Integer::sum);
        rememberedTotal += added;
        // Drops whole edits, oldest first, until the world fits. At least one edit always stays,
        // so a single edit larger than the limit is kept whole.
        while (size > EDIT_MEMORY_LIMIT && edits.size() > 1) {
            UUID oldest = edits.keySet().iterator().next();
            EditList gone = edits.remove(oldest);
            for (int index = 0; index < gone.chunks.size(); index++) {
                ChunkId listChunk = gone.chunks.get(index);
                Map<Integer, Former> map = memory.get(listChunk);
                if (map == null) continue;
                int dropped = 0;
                for (int p : gone.positions.get(index)) {
                    Former f = map.get(p);
                    // Only positions that still belong to the forgotten edit are dropped; the rest were
                    // re-acquired by a later one and its list settles them.
                    if (f != null && f.edit().equals(oldest)) {
                        map.remove(p);
                        dropped++;
                    }
                }
                memoryRemoved(listChunk, dropped);
            }
            // Reread because memoryRemoved lowered memorySize for every dropped chunk, including
            // chunks other than this one.
            size = memorySize.getOrDefault(chunk.world(), 0);
            if (memoryWarned.add(chunk.world())) {
                warn.accept("Winter remembers the snow of at most " + EDIT_MEMORY_LIMIT
                        + " positions per world that bulk edits replaced; the oldest edit was forgotten,"
                        + " so undoing it brings back snow that does not thaw");
            }
        }
    }

    /** Lowers an edit's live count and forgets the edit once it holds no positions. */
    private void listLost(UUID world, UUID edit, int count) {
        LinkedHashMap<UUID, EditList> edits = memoryEdits.get(world);
        EditList list = edits == null ? null : edits.get(edit);
        if (list == null) return;
        // Several remember calls for one edit, across chunks, share this count, so the edit stays
        // until every chunk's positions are gone.
        list.live -= count;
        if (list.live <= 0) {
            edits.remove(edit);
            if (edits.isEmpty()) memoryEdits.remove(world);
        }
    }

    /** Updates the counts after positions left a chunk's memory and drops the chunk's map once empty. */
    private void memoryRemoved(ChunkId chunk, int count) {
        // A zero count, such as a chunk whose positions were all taken by later edits, changes
        // nothing.
        if (count == 0) return;
        rememberedTotal -= count;
        memorySize.merge(chunk.world(), -count, Integer::sum);
        Map<Integer, Former> m = memory.get(chunk);
        if (m != null && m.isEmpty()) memory.remove(chunk);
    }

    /** Writes every changed chunk record. */
    public void commit() {
        if (dirty.isEmpty()) return;
        // The set is copied and cleared first, so the loop does not walk the live set while writes
        // run.
        List<ChunkId> changed = List.copyOf(dirty);
        dirty.clear();
        for (ChunkId chunk : changed) write(chunk);
    }

    private void write(ChunkId chunk) {
        Records r = chunks.get(chunk);
        // A broken record is left untouched on disk: it may hold positions Winter could not read.
        if (r == null || r.broken) return;
        // An empty chunk is deleted from storage unless it carries a migration mark. The mark must
        // survive so the legacy lines are not imported again.
        boolean marked = r.migrated != null;
        storage.write(chunk, r.n == 0 && !marked ? null : encode(r, marked));
    }

    /**
     * <pre>
     * byte     format version
     * 2 longs  migration session, all zeros when none
     * varint32 palette length
     * per string: modified UTF-8 (unsigned short length, then the bytes)
     * varint32 entry count
     * per entry: position (zigzag for the first, delta to the previous after that)
     *            varint32 0 + original                       — released
     *                   | 1 + original + expected            — previous equals expected
     *                   | 2 + original + expected + previous
     * big-endian int32 CRC-32 over all preceding bytes
     * </pre>
     * The checksum turns a half-write or an accidental edit into a warning instead of misplaced records.
     *
     * @param marked whether the record carries its migration session.
     */
    byte[] encode(Records r, boolean marked) {
        // A record-local palette of every state the entries still name; released entries only need the original.
        Map<Integer, Integer> local = new HashMap<>();
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < r.n; i++) {
            long value = r.val[i];
            for (int stateId : new int[] {original(value), previous(value), expected(value)}) {
                if (isReleased(value) && stateId != original(value)) continue;
                // Local indexes follow first use in slot order, so the written palette holds only
                // states this chunk still names.
                if (local.putIfAbsent(stateId, strings.size()) == null) strings.add(palette.get(stateId));
            }
        }
        try {
            // Sizes the buffer roughly from the entry and string counts; the stream grows if this
            // is short.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 + r.n * 6 + strings.size() * 24);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            // Zeros mark a record that took no part in a legacy migration.
            UUID mark = marked ? r.migrated : new UUID(0, 0);
            out.writeLong(mark.getMostSignificantBits());
            out.writeLong(mark.getLeastSignificantBits());
            varint(out, strings.size());
            for (String s : strings) out.writeUTF(s);
            varint(out, r.n);
            int last = Integer.MIN_VALUE;
            for (int i = 0; i < r.n; i++) {
                long value = r.val[i];
                // Positions ascend strictly, so every delta after the first is positive. The first
                // can be negative below y = 0, and zigzag keeps it short: -221 becomes 441.
                varint(out, i == 0 ? zigzag(r.pos[i]) : r.pos[i] - last);
                last = r.pos[i];
                if (isReleased(value)) {
                    varint(out, 0);
                    varint(out, local.get(original(value)));
                } else {
                    // Kind 1 leaves out previous when it equals expected, as merge produces, and
                    // decode restores it from expected.
                    boolean settled = previous(value) == expected(value);
                    varint(out, settled ? 1 : 2);
                    varint(out, local.get(original(value)));
                    varint(out, local.get(expected(value)));
                    if (!settled) varint(out, local.get(previous(value)));
                }
            }
            CRC32 crc = new CRC32();
            // The checksum covers every byte written so far; writeInt appends it big-endian,
            // matching how decode reassembles it.
            crc.update(bytes.toByteArray());
            out.writeInt((int) crc.getValue());
            return bytes.toByteArray();
        } catch (IOException impossible) {
            // ByteArrayOutputStream does not fail on write, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    void decode(byte[] data, Records r) throws IOException {
        // A shorter array cannot even hold the checksum.
        if (data.length < 4) throw new IOException("record too short");
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length - 4);
        int stored = ((data[data.length - 4] & 0xff) << 24) | ((data[data.length - 3] & 0xff) << 16)
                | ((data[data.length - 2] & 0xff) << 8) | (data[data.length - 1] & 0xff);
        if ((int) crc.getValue() != stored) throw new IOException("checksum mismatch");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length - 4));
        int format = in.readUnsignedByte();
        if (format != FORMAT) throw new IOException("unsupported record format " + format);
        UUID mark = new UUID(in.readLong(), in.readLong());
        // An all-zero mark reads back as no migration.
        r.migrated = (mark.getMostSignificantBits() == 0 && mark.getLeastSignificantBits() == 0)
                ? null : mark;
        // Bounds keep a damaged count from causing a huge allocation.
        int strings = varint(in);
        if (strings < 0 || strings > 65_536) throw new IOException("bad palette size");
        int[] global = new int[strings];
        for (int i = 0; i < strings; i++) {
            // Maps each record-local index to a shared palette id, interning states not seen
            // before.
            global[i] = id(in.readUTF());
        }
        int n = varint(in);
        if (n < 0 || n > 1_048_576) throw new IOException("bad record count");
        r.pos = new int[n];
        r.val = new long[n];
        int last = 0;
        for (int i = 0; i < n; i++) {
            // A delta that decodes as zero or negative, which encode never writes, fails the order
            // check below.
            int position = i == 0 ? unzigzag(varint(in)) : last + varint(in);
            if (i > 0 && position <= last) throw new IOException("positions out of order");
            last = position;
            int kind = varint(in);
            long value;
            if (kind == 0) {
                value = RELEASED | global[index(in, strings)];
            } else if (kind == 1) {
                int originalId = global[index(in, strings)];
                int expectedId = global[index(in, strings)];
                value = pack(originalId, expectedId, expectedId);
                // Released entries do not count toward active, matching how count() derives the
                // released total as n - active.
                r.active++;
            } else if (kind == 2) {
                int originalId = global[index(in, strings)];
                int expectedId = global[index(in, strings)];
                int previousId = global[index(in, strings)];
                value = pack(originalId, previousId, expectedId);
                r.active++;
            } else {
                throw new IOException("bad entry kind " + kind);
            }
            r.pos[i] = position;
            r.val[i] = value;
        }
        r.n = n;
        // Bytes left over before the checksum mean a mismatched length, so the record is rejected.
        if (in.available() != 0) throw new IOException("trailing bytes");
    }

    /**
     * Rejects indexes outside the record's own palette before they reach the global array.
     */
    private static int index(DataInputStream in, int size) throws IOException {
        int i = varint(in);
        if (i < 0 || i >= size) throw new IOException("bad palette index");
        return i;
    }

    /**
     * Maps small negatives to small positives: 0 to 0, -1 to 1, 1 to 2 and -2 to 3; unzigzag
     * reverses it.
     */
    private static int zigzag(int value) { return (value << 1) ^ (value >> 31); }
    private static int unzigzag(int value) { return (value >>> 1) ^ -(value & 1); }

    /**
     * Writes seven bits per byte, low bits first, with the high bit marking that more follow; 300
     * becomes 0xAC 0x02. The unsigned shift gives a negative value five bytes.
     */
    private static void varint(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            out.writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int varint(DataInputStream in) throws IOException {
        int value = 0;
        // Reads at most five bytes. Bits of a fifth byte beyond bit 31 are lost, and a
        // continuation bit on it fails as too long.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("varint too long");
    }
}
