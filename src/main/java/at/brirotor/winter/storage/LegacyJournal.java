/*
 * The old blocks.jsonl journal, in the format BlockJournal reads and writes, while TrackedBlocks
 * moves its positions into per-chunk records as chunks load. open reads the file once through
 * BlockJournal's own parser, keeps the original as blocks.jsonl.bak-1.24.1 (copied on the first
 * open only, never overwritten), and groups the last record of each position by chunk. A chunk's
 * lines stay here while the session that imported them runs; TrackedBlocks drops them once the
 * chunk loads in a later session with its migration mark saved. Drops collect in memory, and
 * saveLater and close rewrite blocks.jsonl with the lines still waiting, through Core's atomic
 * files, deleting it once none are left, so the next start has nothing to move.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Positions of the old journal still waiting to move into their chunk records; main thread only. */
public final class LegacyJournal implements AutoCloseable {
    /** Appended to the journal's file name for the untouched copy of the original. */
    private static final String BACKUP_SUFFIX = ".bak-1.24.1";

    /** One position of the old journal: the last record written for it. */
    public record Line(TrackedBlocks.Key key, BlockJournal.Entry entry) {
        /** The block that stood there before any snow. */
        public String original() { return entry.original(); }

        public boolean released() { return entry.released(); }

        /** True for any state the old journal recorded at this position, unless released. */
        public boolean accepts(String blockData) { return entry.accepts(blockData); }
    }

    private final Path path;
    private final AtomicFilesInterface files;
    /** Waiting lines per chunk, in the order the chunks first appear in the file. */
    private final Map<TrackedBlocks.ChunkId, List<Line>> chunks;
    /** Set by drop and cleared once the remaining lines are on disk. */
    private boolean dirty;
    private boolean closed;

    private LegacyJournal(Path path, AtomicFilesInterface files, Map<TrackedBlocks.ChunkId, List<Line>> chunks) {
        this.path = path;
        this.files = files;
        this.chunks = chunks;
    }

    /**
     * Reads the old journal, or returns null when there is no file or no position left in it (an
     * empty file is deleted; the backup stays). A corrupt line throws, and the file is left alone.
     */
    public static LegacyJournal open(Path path, AtomicFilesInterface files) throws IOException {
        if (Files.notExists(path)) return null;
        byte[] bytes = Files.readAllBytes(path);
        Path backup = path.resolveSibling(path.getFileName() + BACKUP_SUFFIX);
        // The first open keeps the file exactly as the old version left it; later opens see the
        // shrinking remainder and must not overwrite that copy.
        if (Files.notExists(backup)) files.write(backup, bytes);
        // A torn last line is left out here; the backup still holds it.
        Map<BlockJournal.Key, BlockJournal.Entry> entries = BlockJournal.parse(bytes, BlockJournal.complete(bytes));
        if (entries.isEmpty()) {
            Files.delete(path);
            return null;
        }
        Map<TrackedBlocks.ChunkId, List<Line>> chunks = new LinkedHashMap<>();
        for (BlockJournal.Entry entry : entries.values()) {
            BlockJournal.Key old = entry.key();
            TrackedBlocks.Key key = new TrackedBlocks.Key(old.world(), old.x(), old.y(), old.z());
            chunks.computeIfAbsent(TrackedBlocks.ChunkId.of(key), chunk -> new ArrayList<>()).add(new Line(key, entry));
        }
        chunks.replaceAll((chunk, lines) -> Collections.unmodifiableList(lines));
        return new LegacyJournal(path, files, chunks);
    }

    /** Positions still waiting. */
    public int size() {
        return chunks.values().stream().mapToInt(List::size).sum();
    }

    public boolean has(TrackedBlocks.ChunkId chunk) {
        return chunks.containsKey(chunk);
    }

    /** The chunk's waiting lines, empty when there are none. */
    public List<Line> lines(TrackedBlocks.ChunkId chunk) {
        return chunks.getOrDefault(chunk, List.of());
    }

    /** Forgets a chunk whose lines are safely in its record; written by the next saveLater or close. */
    public void drop(TrackedBlocks.ChunkId chunk) {
        if (chunks.remove(chunk) != null) dirty = true;
    }

    /**
     * Writes the drops collected since the last save; does nothing without any. A failed write
     * throws UncheckedIOException and is tried again on the next call.
     */
    public void saveLater() {
        if (closed || !dirty) return;
        try {
            save();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Saves the pending drops; the journal does nothing afterwards. */
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        if (dirty) save();
    }

    private void save() throws IOException {
        if (chunks.isEmpty()) {
            Files.deleteIfExists(path);
        } else {
            StringBuilder text = new StringBuilder();
            for (List<Line> lines : chunks.values())
                for (Line line : lines) text.append(BlockJournal.line(line.entry()));
            files.write(path, text.toString().getBytes(StandardCharsets.UTF_8));
        }
        dirty = false;
    }
}
