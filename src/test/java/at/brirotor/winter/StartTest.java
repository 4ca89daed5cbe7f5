/*
 * The start: Lite mode without Core, full mode with it (status, reload, a broken config refused,
 * a restart that reads back what the last run stored).
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import at.brirotor.winter.storage.TrackedBlocks;
import at.brirotor.winter.world.ChunkRecordStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void liteModeTellsOperatorsLaysSnowWithRecordsInTheChunkAndReleasesThem(@TempDir Path dir) {
        // Skips the test rather than failing it when Lite mode's intensity for today is under 0.1,
        // because then no snow would be laid.
        assumeTrue(LiteMode.intensity(LocalDate.now(ZoneId.of("Europe/Vienna"))) >= 0.1, "no snow in Lite mode's season today");
        try (TestServer s = new TestServer(dir, true)) {
            // A null full plug-in shows the bootstrap started in Lite mode, since the server was
            // booted with the lite flag.
            assertNull(s.bootstrap().fullPlugin());
            s.run("@Alex op");
            s.run("@Alex quit");
            // The notice must reach the player who was made operator, and it is still in that
            // player's received list after the quit.
            assertTrue(s.player("Alex").received().contains(LiteMode.NOTICE));
            // Four hundred ticks give Lite mode time to lay snow before the scan.
            s.tick(400);
            // Reads the records from the chunk data, as a new start would.
            Function<Block, TrackedBlocks.Entry> record = b -> {
                // A fresh TrackedBlocks on each call holds nothing in memory, so every answer
                // comes from the chunk's persistent data under the key "tracked".
                TrackedBlocks read = new TrackedBlocks(new ChunkRecordStorage(new NamespacedKey(s.bootstrap(), "tracked")), null, UUID.randomUUID(), null);
                TrackedBlocks.Key key = new TrackedBlocks.Key(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
                // The chunk that holds the key must be loaded into the reader before get can find
                // the entry.
                read.load(TrackedBlocks.ChunkId.of(key), null);
                return read.get(key);
            };
            List<Block> snow = new ArrayList<>();
            // Blocks -32 to 47 on both axes cover chunks -2 to 2 (-32 >> 4 is -2, 47 >> 4 is 2), a
            // 5 by 5 chunk square at y 65.
            for (int x = -32; x < 48; x++)
                for (int z = -32; z < 48; z++)
                    if (s.world.getBlockAt(x, 65, z).getType() == Material.SNOW) snow.add(s.world.getBlockAt(x, 65, z));
            assertTrue(snow.size() > 10, "snow: " + snow.size());
            for (Block b : snow) {
                TrackedBlocks.Entry entry = record.apply(b);
                // Every laid block must be recorded as one snow layer placed over air, and not yet
                // released.
                assertEquals("minecraft:snow[layers=1] on minecraft:air", entry.expected() + " on " + entry.original());
                assertFalse(entry.released());
            }
            // The first and last blocks in scan order; with more than 10 found they are distinct,
            // and snow.get(1) is a third block.
            Block broken = snow.getFirst(), replaced = snow.getLast();
            // Unloading and loading the chunk first makes the break below act on records read back
            // from chunk data.
            s.world.unloadChunk(broken.getX() >> 4, broken.getZ() >> 4);
            s.world.loadChunk(broken.getX() >> 4, broken.getZ() >> 4);
            s.run("@Alex break " + broken.getX() + " 65 " + broken.getZ());
            s.run("@Alex place " + replaced.getX() + " 65 " + replaced.getZ() + " stone");
            // Breaking one block and placing stone over another both release their records.
            assertTrue(record.apply(broken).released() && record.apply(replaced).released());
            // A block nobody touched keeps its record unreleased.
            assertFalse(record.apply(snow.get(1)).released());
        }
    }

    @Test
    void fullModeStartsReloadsRefusesABrokenConfigAndReadsBackAfterARestart(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            // With Core present, the bootstrap runs the full WinterPlugin.
            assertInstanceOf(WinterPlugin.class, s.bootstrap().fullPlugin());
            assertTrue(s.say("winter").contains("Winter on "));
            assertTrue(s.say("winter reload").contains("reloaded"));
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            String good = Files.readString(config);
            // An unclosed YAML flow sequence makes the file unparseable.
            Files.writeString(config, "worlds: [unclosed\n");
            // The reload reports failure instead of taking the broken file.
            assertTrue(s.say("winter reload").contains("did not work"));
            // Status still answers, so the previous config stays in effect.
            assertTrue(s.say("winter").contains("Winter on "));
            // The good text is written back so that the restart below starts from a valid config.
            Files.writeString(config, good);
            s.run("winter setdate 2026-12-24");
            s.run("@Alex op");
            s.run("@Alex place 0 66 3 glass");
            // The manual date and the lamp are both stored before the server stops.
            assertTrue(s.say("@Alex winter lamp").contains("Lamp added"));
        }
        // A second server on the same folder acts as a restart and reads what the first one
        // stored.
        try (TestServer s = TestServer.full(dir)) {
            assertTrue(s.say("winter").contains("2026-12-24"));
            s.run("@Alex op");
            // The same command now removes the lamp, which shows the lamp was stored and read
            // back.
            assertTrue(s.say("@Alex winter lamp").contains("Lamp removed"));
        }
    }
}
