/*
 * Chunk records of the tracked blocks: a change keeps the first original, a release keeps only
 * it, both survive writing and reading the record, and a record that cannot be read is warned
 * about once, refuses changes and stays as stored.
 */
package at.brirotor.winter.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

final class TrackedBlocksTest {
    /**
     * Stands in for the chunk storage: every instance made by tracked() reads and writes this map,
     * so a later instance sees what an earlier one unloaded, and the test can damage a stored
     * record directly.
     */
    private final Map<TrackedBlocks.ChunkId, byte[]> records = new HashMap<>();
    /**
     * Gathers each warning passed to warnings::add; all instances share it, so the count at the
     * end spans both loads of the damaged chunk.
     */
    private final List<String> warnings = new ArrayList<>();
    private final UUID world = UUID.randomUUID();

    private TrackedBlocks tracked() {
        return new TrackedBlocks(new TrackedBlocks.Storage() {
            @Override public byte[] read(TrackedBlocks.ChunkId chunk) { return records.get(chunk); }

            @Override public void write(TrackedBlocks.ChunkId chunk, byte[] bytes) {
                // A null write removes the record instead of storing null.
                if (bytes == null) records.remove(chunk);
                else records.put(chunk, bytes);
            }
        }, null, UUID.randomUUID(), warnings::add);
    }

    @Test
    void recordsKeepTheFirstOriginalOverReleaseAndRereadAndADamagedRecordIsLeftAlone() {
        // Chunk x -1 holds block x -16 to -1, so both keys (x -3 and -5) fall in it; the ice key
        // sits at y -10 to cover a negative height.
        TrackedBlocks.ChunkId chunk = new TrackedBlocks.ChunkId(world, -1, 0);
        TrackedBlocks.Key snow = new TrackedBlocks.Key(world, -3, 65, 2), ice = new TrackedBlocks.Key(world, -5, -10, 9);
        TrackedBlocks first = tracked();
        first.load(chunk, (x, y, z) -> null);
        first.intent(snow, "minecraft:short_grass", "minecraft:snow[layers=1]");
        // This change starts from the block the first change left, so it is accepted and the
        // original stays short grass.
        first.intent(snow, "minecraft:snow[layers=1]", "minecraft:snow[layers=2]");
        assertNull(first.intent(snow, "minecraft:stone", "minecraft:snow[layers=3]"), "someone else's block");
        first.intent(ice, "minecraft:water[level=0]", "minecraft:ice");
        first.release(ice);
        // Unloading writes the chunk record that the next instance reads.
        first.unload(chunk);

        TrackedBlocks again = tracked();
        again.load(chunk, (x, y, z) -> null);
        TrackedBlocks.Entry entry = again.get(snow);
        assertEquals("minecraft:short_grass", entry.original());
        assertTrue(entry.winterBlock("minecraft:snow[layers=1]") && entry.winterBlock("minecraft:snow[layers=2]"));
        assertTrue(again.get(ice).released());
        assertFalse(again.get(ice).accepts("minecraft:ice"));
        // The released ice entry counts in held but not in size.
        assertEquals(1, again.size());
        assertEquals(2, again.held());

        byte[] damaged = records.get(chunk).clone();
        // Flipping one bit in the middle of the record makes it unreadable.
        damaged[damaged.length / 2] ^= 1;
        records.put(chunk, damaged);
        TrackedBlocks broken = tracked();
        broken.load(chunk, (x, y, z) -> null);
        assertNull(broken.get(snow));
        assertNull(broken.intent(snow, "minecraft:air", "minecraft:snow[layers=1]"));
        // Unloading and loading again adds no second warning, and the damaged bytes are not
        // overwritten.
        broken.unload(chunk);
        broken.load(chunk, (x, y, z) -> null);
        assertEquals(1, warnings.size());
        assertEquals(Set.of(chunk), broken.damagedChunks());
        assertArrayEquals(damaged, records.get(chunk));
    }
}
