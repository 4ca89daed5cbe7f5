/*
 * Moving the old blocks.jsonl journal into chunk records: the original file is kept as
 * blocks.jsonl.bak-1.24.1, a chunk's lines are imported when it loads and dropped from the old
 * journal in a later session, once its record carries the migration mark, and the emptied journal
 * is deleted while the backup stays.
 */
package at.brirotor.winter.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class LegacyJournalTest {
    @TempDir Path dir;

    private final Map<TrackedBlocks.ChunkId, byte[]> records = new HashMap<>();
    private final TrackedBlocks.Storage storage = new TrackedBlocks.Storage() {
        @Override public byte[] read(TrackedBlocks.ChunkId chunk) { return records.get(chunk); }

        @Override public void write(TrackedBlocks.ChunkId chunk, byte[] bytes) {
            if (bytes == null) records.remove(chunk);
            else records.put(chunk, bytes);
        }
    };

    @Test
    void theOldLinesMoveIntoChunkRecordsAndTheOriginalIsKept() throws IOException {
        Path file = dir.resolve("blocks.jsonl");
        Path backup = dir.resolve("blocks.jsonl.bak-1.24.1");
        UUID world = UUID.randomUUID();
        try (BlockJournal old = new BlockJournal(file)) {
            old.intent(new BlockJournal.Key(world, 1, 64, 1), "minecraft:grass_block", "minecraft:snow_block");
            old.intent(new BlockJournal.Key(world, 2, 64, 2), "minecraft:dirt", "minecraft:snow_block");
            old.release(new BlockJournal.Key(world, 2, 64, 2));
            old.intent(new BlockJournal.Key(world, 40, 64, 40), "minecraft:stone", "minecraft:ice");
        }
        byte[] original = Files.readAllBytes(file);
        TrackedBlocks.ChunkId near = new TrackedBlocks.ChunkId(world, 0, 0);
        TrackedBlocks.Key snowy = new TrackedBlocks.Key(world, 1, 64, 1);

        // First session: the chunk's lines are imported, but stay in the old journal until a
        // later session finds the chunk's record saved.
        LegacyJournal legacy = LegacyJournal.open(file, new AtomicFiles());
        assertEquals(3, legacy.size());
        TrackedBlocks tracked = new TrackedBlocks(storage, legacy, UUID.randomUUID(), null);
        tracked.load(near, (x, y, z) -> "minecraft:snow_block");
        assertEquals("minecraft:grass_block", tracked.get(snowy).original());
        assertTrue(tracked.get(new TrackedBlocks.Key(world, 2, 64, 2)).released());
        assertTrue(legacy.has(near));
        legacy.close();

        // Second session: the record's mark lets the chunk's lines go; the far chunk still waits.
        legacy = LegacyJournal.open(file, new AtomicFiles());
        assertEquals(3, legacy.size());
        tracked = new TrackedBlocks(storage, legacy, UUID.randomUUID(), null);
        tracked.load(near, (x, y, z) -> "minecraft:snow_block");
        assertFalse(legacy.has(near));
        assertEquals("minecraft:grass_block", tracked.get(snowy).original());
        legacy.saveLater();
        assertEquals(1, LegacyJournal.open(file, new AtomicFiles()).size());
        assertEquals(1, legacy.size());

        legacy.drop(new TrackedBlocks.ChunkId(world, 2, 2));
        legacy.close();
        assertNull(LegacyJournal.open(file, new AtomicFiles()));
        assertFalse(Files.exists(file));
        assertArrayEquals(original, Files.readAllBytes(backup));
    }
}
