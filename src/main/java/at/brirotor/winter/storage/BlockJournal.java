/*
 * Keeps an append-only, checksummed log of block-state records keyed by world and coordinates, and
 * replays it into an in-memory map when constructed. Each record is one JSON line with a CRC32
 * suffix, and the map is updated only after its bytes are written. A write or flush that throws
 * marks the journal faulted, and every later write is refused. intent and release flush each line
 * on its own, while apply writes a whole batch and flushes once; reads go lock-free through the
 * concurrent map, and mutations are synchronized. The line format (complete, parse, line) is
 * shared with LegacyJournal, which moves an old journal of this kind into chunk records.
 */
package at.brirotor.winter.storage;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class BlockJournal implements AutoCloseable {
    public record Key(UUID world, int x, int y, int z) {}

    /**
     * original is the state before the first recorded change at the key, previous and expected
     * bracket the latest change, and history gathers every state recorded there.
     */
    public record Entry(int schema, Key key, String original, String previous, String expected, boolean released, Set<String> history) {
        public Entry {
            // A null history becomes an empty set, and any given set is copied into an immutable
            // one.
            history = history == null ? Set.of() : Set.copyOf(history);
        }

        public Entry(int schema, Key key, String original, String previous, String expected, boolean released) {
            this(schema, key, original, previous, expected, released, Set.of());
        }

        /**
         * Once released, an entry rejects every state; otherwise any recorded state matches, e.g.
         * after A→B then B→C, A, B and C all pass.
         */
        public boolean accepts(String blockData) {
            return !released && (expected.equals(blockData) || previous.equals(blockData) || history.contains(blockData));
        }

        public boolean winterBlock(String blockData) {
            // Same match as accepts, minus the state first seen at the key.
            return accepts(blockData) && !original.equals(blockData);
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<Key, Entry> entries = new ConcurrentHashMap<>();
    private final FileChannel channel;
    /**
     * Set by any failed write or flush and never cleared, so only a new instance can write again.
     */
    private boolean failed;

    public BlockJournal(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        if (Files.exists(path)) {
            byte[] bytes = Files.readAllBytes(path);
            // Only complete, newline-terminated lines are read; a torn tail is ignored.
            int end = complete(bytes);
            entries.putAll(parse(bytes, end));
            if (end != bytes.length) {
                // Keep a copy of the torn file, then cut the partial line off.
                Files.copy(path, path.resolveSibling(path.getFileName() + ".torn-" + System.currentTimeMillis()));
                try (FileChannel repair = FileChannel.open(path, StandardOpenOption.WRITE)) {
                    repair.truncate(end);
                    repair.force(true);
                }
            }
        }
        // APPEND makes new lines land after the truncated end.
        channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
    }

    /**
     * The length of the complete, newline-terminated lines at the start of a journal file's bytes;
     * anything after it is a torn tail. For example, 100 bytes with the last newline at index 89
     * give 90.
     */
    static int complete(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] != '\n') {
            end--;
        }
        return end;
    }

    /**
     * Reads the journal lines in the first end bytes, keeping the last record of each key in the
     * order the keys first appear. Shared with LegacyJournal, which moves an old journal into
     * chunk records.
     */
    static Map<Key, Entry> parse(byte[] bytes, int end) throws IOException {
        Map<Key, Entry> out = new LinkedHashMap<>();
        String content = new String(bytes, 0, end, StandardCharsets.UTF_8);
        for (String line : content.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            // Each line is "<json>\t<crc32 hex>".
            int split = line.lastIndexOf('\t');
            // A bad or missing checksum aborts the read, unlike a torn tail, which is only cut
            // off.
            if (split < 0 || !checksum(line.substring(0, split)).equals(line.substring(split + 1))) {
                throw new IOException("Corrupt winter journal; refusing world edits");
            }
            Entry e = GSON.fromJson(line.substring(0, split), Entry.class);
            if (e == null || e.schema() != 1 || e.key() == null || e.key().world() == null
                    || e.original() == null || e.previous() == null || e.expected() == null) {
                throw new IOException("Unsupported/invalid winter journal");
            }
            // Later lines replace earlier ones for the same key, so the last record wins.
            out.put(e.key(), e);
        }
        return out;
    }

    /** One journal line: the record's JSON, a tab, its checksum and a newline. */
    static String line(Entry entry) {
        String json = GSON.toJson(entry);
        return json + "\t" + checksum(json) + "\n";
    }

    public Entry get(Key key) {
        return entries.get(key);
    }

    public int size() {
        return entries.size();
    }

    public Collection<Entry> entries() {
        return Collections.unmodifiableCollection(entries.values());
    }

    /**
     * Returns null if the key is released or current is not a recorded state. The first original
     * is kept, and history keeps growing.
     */
    public synchronized Entry intent(Key key, String current, String next) throws IOException {
        Entry old = entries.get(key);
        if (old != null && (old.released() || !old.accepts(current))) {
            return null;
        }
        Set<String> history = new HashSet<>();
        if (old != null) {
            history.addAll(old.history());
            history.add(old.previous());
            history.add(old.expected());
        }
        history.add(current);
        history.add(next);
        Entry entry = new Entry(1, key, old == null ? current : old.original(), current, next, false, history);
        append(entry);
        return entry;
    }

    public record Request(Key key, String current, String next, boolean release) {}

    /**
     * Returns one result per request, in order. A release yields the key's stored entry, or null
     * for an unknown key; a rejected change yields null. If a write throws, the requests already
     * written stay in the map and the rest are skipped.
     */
    public synchronized List<Entry> apply(List<Request> requests) throws IOException {
        List<Entry> out = new ArrayList<>(requests.size());
        for (Request r : requests) {
            Entry old = entries.get(r.key());
            if (r.release()) {
                if (old != null && !old.released()) {
                    write(new Entry(1, r.key(), old.original(), old.previous(), old.expected(), true, old.history()));
                }
                out.add(entries.get(r.key()));
                continue;
            }
            if (old != null && (old.released() || !old.accepts(r.current()))) {
                out.add(null);
                continue;
            }
            Set<String> history = new HashSet<>();
            if (old != null) {
                history.addAll(old.history());
                history.add(old.previous());
                history.add(old.expected());
            }
            history.add(r.current());
            history.add(r.next());
            Entry entry = new Entry(1, r.key(), old == null ? r.current() : old.original(), r.current(), r.next(), false, history);
            write(entry);
            out.add(entry);
        }
        try {
            // One flush covers the whole batch; until it returns, the batch's lines may not be on
            // disk though the map already holds them.
            channel.force(true);
            return out;
        } catch (IOException failure) {
            failed = true;
            throw failure;
        }
    }

    /**
     * Same line format as append but without a flush, so apply can flush many lines at once.
     */
    private void write(Entry entry) throws IOException {
        if (failed) {
            throw new IOException("Winter journal is faulted; restart after repairing storage");
        }
        ByteBuffer data = StandardCharsets.UTF_8.encode(line(entry));
        try {
            while (data.hasRemaining()) {
                channel.write(data);
            }
            // The map changes only after every byte is handed to the channel.
            entries.put(entry.key(), entry);
        } catch (IOException failure) {
            failed = true;
            throw failure;
        }
    }

    /**
     * Unknown or already released keys are left alone; otherwise the states are kept and the entry
     * is marked released, which makes accepts false from then on.
     */
    public synchronized void release(Key key) throws IOException {
        Entry old = entries.get(key);
        if (old == null || old.released()) {
            return;
        }
        append(new Entry(1, key, old.original(), old.previous(), old.expected(), true, old.history()));
    }

    private void append(Entry entry) throws IOException {
        if (failed) {
            throw new IOException("Winter journal is faulted; restart after repairing storage");
        }
        ByteBuffer data = StandardCharsets.UTF_8.encode(line(entry));
        try {
            while (data.hasRemaining()) {
                channel.write(data);
            }
            channel.force(true);
            entries.put(entry.key(), entry);
        } catch (IOException failure) {
            failed = true;
            throw failure;
        }
    }

    /**
     * Unpadded lowercase hex of the CRC32 over the UTF-8 bytes, the same form the loader compares
     * against.
     */
    private static String checksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    @Override
    public synchronized void close() throws IOException {
        channel.close();
    }
}
