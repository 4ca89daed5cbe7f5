/*
 * The terrain jobs through the plug-in on one loaded chunk (0,0) with a large terrain budget:
 * snow cover with its records, thaw and season plants, frost, protection, bulk edits of another
 * plug-in and the old journal moving into the chunk records.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CorePlugin;
import Brirotor.brirotor_core.blocks.EditCause;
import Brirotor.brirotor_core.visual.BlockPosition;
import at.brirotor.winter.storage.BlockJournal;
import at.brirotor.winter.world.WinterTerrain;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainJobsTest {
    /**
     * Only chunk (0,0) loaded and laid out before the terrain works, the given config.yml
     * replacements, a 50 ms terrain budget, winter's peak.
     */
    static TestServer winter(Path dir, Consumer<TestServer> layout, String... replace) throws Exception {
        TestServer s = TestServer.full(dir);
        // The layout runs while the surrounding chunks are still loaded and before the terrain
        // settings are raised.
        layout.accept(s);
        s.run("winter setdate 2026-12-21");
        // Unloads the 24 chunks around (0,0) in the 5 by 5 square from -2 to 2, so only chunk
        // (0,0) is worked.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) if (x != 0 || z != 0) s.server.unloadChunk(s.world, x, z);
        Path config = dir.resolve("plugins/WinterIsComing/config.yml");
        // Raises the per-tick time budget, runs the job every tick and lifts the column and change
        // limits so a chunk settles in few ticks; each replace only has an effect if the default
        // text is present.
        String text = Files.readString(config).replace("max-millis-per-tick: 1.0", "max-millis-per-tick: 50")
                .replace("period-ticks: 20", "period-ticks: 1").replace("columns-per-cycle: 64", "columns-per-cycle: 512")
                .replace("changes-per-cycle: 16", "changes-per-cycle: 512");
        // The extra arguments are read as pairs of text to find and its replacement, applied after
        // the budget changes; an odd count would index past the end of the array.
        for (int i = 0; i < replace.length; i += 2) text = text.replace(replace[i], replace[i + 1]);
        Files.writeString(config, text);
        // The reload makes the edited file take effect in the running plug-in.
        s.run("winter reload");
        return s;
    }

    /** Ticks until every loaded chunk is settled. */
    static void settle(TestServer s) {
        WinterTerrain terrain = s.winter().terrain();
        // Always ticks at least 25 times, then stops once every loaded chunk is settled, with 600
        // ticks as the limit; a chunk settled by tick 3 still gets 25 ticks.
        for (int i = 0; i < 600 && (i < 25 || terrain.settledChunks() < terrain.loadedChunks()); i++) s.tick(1);
        // Fails the test if the 600 ticks ran out before the chunks settled.
        assertEquals(terrain.loadedChunks(), terrain.settledChunks());
    }

    static String at(TestServer s, int x, int y, int z) {
        // Gives the full data string, states included, so snow depth and plant halves can be told
        // apart.
        return s.world.getBlockAt(x, y, z).getBlockData().getAsString();
    }

    static void set(TestServer s, int x, int y, int z, String data) {
        s.world.getBlockAt(x, y, z).setBlockData(Bukkit.createBlockData(data));
    }

    /** The blocks at y 65 and 66 of chunk (0,0). */
    static List<String> surface(TestServer s) {
        List<String> out = new ArrayList<>();
        // The order is x, then z, then y, giving 16 × 16 × 2 = 512 entries; tests compare whole
        // lists, so this order must stay fixed.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 65; y <= 66; y++) out.add(at(s, x, y, z));
        return out;
    }

    static boolean cancelled(Event event) {
        // Listeners run during callEvent, so the cancel flag is final on return; the event must be
        // Cancellable or the cast throws.
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    @Test
    void classicCoverFollowsTheSettingsTheWindAndKeepsItsRecordsOverUnloadAndLoad(@TempDir Path dir) throws Exception {
        // The layout places a bottom slab, leaves, a two-block tall grass and a stone roof at y 68
        // over x 6 to 11 and z 10 to 14; the pairs switch the cover to classic, leaves off, and
        // stairs and slabs on.
        try (TestServer s = winter(dir, w -> {
            set(w, 2, 65, 2, "minecraft:oak_slab[type=bottom]");
            set(w, 8, 65, 2, "minecraft:oak_leaves");
            set(w, 5, 65, 8, "minecraft:tall_grass[half=lower]");
            set(w, 5, 66, 8, "minecraft:tall_grass[half=upper]");
            for (int x = 6; x <= 11; x++) for (int z = 10; z <= 14; z++) set(w, x, 68, z, "minecraft:stone");
        }, "cover: smooth", "cover: classic", "cover-leaves: true", "cover-leaves: false",
                "cover-stairs-and-slabs: false", "cover-stairs-and-slabs: true")) {
            settle(s);
            // Open ground gets snow at y 65, one block above the ground surface.
            assertTrue(at(s, 1, 65, 5).startsWith("minecraft:snow["));
            assertTrue(at(s, 2, 66, 2).startsWith("minecraft:snow["), "on the slab");
            assertEquals("minecraft:air", at(s, 8, 66, 2), "not on leaves");
            // The tall grass is removed, and snow takes the place of its lower half.
            assertTrue(at(s, 5, 65, 8).startsWith("minecraft:snow["), "tall grass cut");
            // x 6 is the roof's first column and x 11 its last; only the edge column gets snow
            // beneath it.
            assertTrue(at(s, 6, 65, 12).startsWith("minecraft:snow["), "blown under the roof's windward edge");
            assertEquals("minecraft:air", at(s, 11, 65, 12), "none deep under the roof");
            // Cuts "tracked blocks N" out of the multi-line status; (?s) lets .* run across line
            // breaks.
            String tracked = s.say("winter status").replaceAll("(?s).*(tracked blocks \\d+).*", "$1");
            assertNotEquals("tracked blocks 0", tracked);
            // Records leave memory with the chunk, so the count drops to 0, and loading reads the
            // same count back from chunk data.
            s.server.unloadChunk(s.world, 0, 0);
            assertTrue(s.say("winter status").contains("tracked blocks 0"));
            s.server.loadChunk(s.world, 0, 0);
            assertTrue(s.say("winter status").contains(tracked));
        }
    }

    @Test
    void driftsVaryTheDepthOnlyWhileTheirSwitchIsOn(@TempDir Path dir) throws Exception {
        for (boolean on : new boolean[] {true, false}) {
            // Each run gets its own folder, so the two servers share no config or stored state;
            // for true, the drifts replacement leaves the text as it is.
            try (TestServer s = winter(dir.resolve("drifts-" + on), w -> {}, "cover: smooth", "cover: classic",
                    "drifts:\n    enabled: true", "drifts:\n    enabled: " + on)) {
                settle(s);
                java.util.Set<String> depths = new java.util.HashSet<>();
                // Collects the distinct block data strings at y 65; snow of a single depth would
                // yield one string.
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) depths.add(at(s, x, 65, z));
                // More than one distinct value means the depth varies, which must hold exactly
                // when drifts are on.
                assertEquals(on, depths.size() > 1, depths.toString());
            }
        }
    }

    @Test
    void plantsFollowTheSeasonAndTheThawGivesEveryBlockItsOriginal(@TempDir Path dir) throws Exception {
        // Season plants need the seasons switch, which is off in the default config.
        try (TestServer s = winter(dir, w -> {}, "seasons:\n  enabled: false", "seasons:\n  enabled: true")) {
            s.run("winter setdate 2026-07-15");
            settle(s);
            assertTrue(surface(s).contains("minecraft:tall_grass[half=upper]"), "summer");
            s.run("winter setdate 2026-10-20");
            settle(s);
            // Autumn removes the tall grass the plug-in grew in summer and grows berry bushes.
            assertFalse(surface(s).contains("minecraft:tall_grass[half=upper]"), "autumn takes our tall grass");
            assertTrue(surface(s).contains("minecraft:sweet_berry_bush[age=3]"));
            set(s, 5, 65, 8, "minecraft:tall_grass[half=lower]");
            set(s, 5, 66, 8, "minecraft:tall_grass[half=upper]");
            List<String> autumn = surface(s);
            s.run("winter setdate 2026-12-21");
            settle(s);
            assertTrue(at(s, 5, 65, 8).startsWith("minecraft:snow["));
            s.run("winter thaw");
            settle(s);
            // After the thaw, each of the 512 blocks must match the autumn snapshot, which holds
            // both the berry bushes and the directly set grass.
            assertTrue(autumn.equals(surface(s)), "every block back as in autumn");
        }
    }

    @Test
    void stillWaterNearTheShoreFreezesAndMeltsBack(@TempDir Path dir) throws Exception {
        // Shore at x 0 (grass over dirt); the pool runs to the unloaded chunks around.
        try (TestServer s = winter(dir, w -> {
            // Water source blocks fill x 1 to 15 of chunk (0,0) at y 64, so x 0 stays the shore.
            for (int x = 1; x < 16; x++) for (int z = 0; z < 16; z++) set(w, x, 64, z, "minecraft:water[level=0]");
        })) {
            settle(s);
            assertEquals("minecraft:ice", at(s, 1, 64, 8));
            assertEquals("minecraft:ice", at(s, 8, 64, 8));
            // x 15 is 15 blocks from the shore and stays water.
            assertEquals("minecraft:water[level=0]", at(s, 15, 64, 8), "beyond the frost radius");
            s.run("winter setdate 2027-03-01");
            settle(s);
            // In the later phase the ice radius shrinks: the ice next to the shore stays while x 8
            // has melted.
            assertEquals("minecraft:ice", at(s, 1, 64, 8));
            assertEquals("minecraft:water[level=0]", at(s, 8, 64, 8), "beyond the smaller radius");
            s.run("winter thaw");
            settle(s);
            // The thaw turns the remaining ice back into the water it replaced.
            assertEquals("minecraft:water[level=0]", at(s, 1, 64, 8));
        }
    }

    @Test
    void foreignChangesSpareThePluginsBlocksAndABreakGivesTheOriginalBack(@TempDir Path dir) throws Exception {
        try (TestServer s = winter(dir, w -> {
            set(w, 8, 65, 8, "minecraft:short_grass");
            set(w, 3, 64, 3, "minecraft:water[level=0]");
        })) {
            settle(s);
            // The short grass at (8,65,8) is now covered by snow at that spot, and the water at
            // (3,64,3) has frozen.
            Block snow = s.world.getBlockAt(8, 65, 8), ice = s.world.getBlockAt(3, 64, 3);
            assertEquals("minecraft:ice", at(s, 3, 64, 3));
            BlockState air = snow.getState();
            air.setType(Material.AIR);
            // A fade of the plug-in's snow to air is cancelled.
            assertTrue(cancelled(new BlockFadeEvent(snow, air)));
            assertTrue(cancelled(new BlockPhysicsEvent(snow, snow.getBlockData())));
            assertTrue(cancelled(new EntityChangeBlockEvent(null, snow, Material.AIR.createBlockData())));
            // Water flowing from (3,64,2) into the plug-in's ice is cancelled.
            assertTrue(cancelled(new BlockFromToEvent(s.world.getBlockAt(3, 64, 2), ice)));
            // A piston push that moves the block at (11,65,3), in the settled cover, is cancelled.
            assertTrue(cancelled(new BlockPistonExtendEvent(s.world.getBlockAt(10, 65, 3), List.of(s.world.getBlockAt(11, 65, 3)), BlockFace.WEST)));
            BlockState foreign = s.world.getBlockAt(8, 66, 8).getState();
            foreign.setBlockData(Bukkit.createBlockData("minecraft:snow[layers=1]"));
            // Snow forming above the plug-in's snow from another cause is cancelled.
            assertTrue(cancelled(new BlockFormEvent(foreign.getBlock(), foreign)));
            // The blast lists the snow, the block under it and a block at (12,63,12).
            BlockExplodeEvent blast = new BlockExplodeEvent(snow, List.of(snow, snow.getRelative(BlockFace.DOWN), s.world.getBlockAt(12, 63, 12)), 1);
            Bukkit.getPluginManager().callEvent(blast);
            // The listener takes the snow and the block beneath it out of the list, so only
            // (12,63,12) is destroyed.
            assertEquals(List.of(s.world.getBlockAt(12, 63, 12)), blast.blockList());
            // Breaking the snow puts back the short grass recorded as its original, and settling
            // does not cover it again.
            s.run("@Alex break 8 65 8");
            settle(s);
            assertEquals("minecraft:short_grass", at(s, 8, 65, 8), "original back and left alone");
        }
    }

    @Test
    void aBulkEditAndItsUndoAreFollowed(@TempDir Path dir) throws Exception {
        try (TestServer s = winter(dir, w -> {})) {
            settle(s);
            // Keeps the settled snow data at two spots so it can be fed back into the edits.
            String snow = at(s, 3, 65, 3), same = at(s, 5, 65, 3);
            var blocks = ((CorePlugin) s.server.getPluginManager().getPlugin("brirotor_core")).services().blocks();
            var stone = Material.STONE.createBlockData();
            // Core's block service records this as an edit: stone at x 3 and x 7, and the same
            // snow data written again at x 5.
            blocks.edit(s.world, EditCause.EDIT, Map.of(new BlockPosition(3, 65, 3), stone,
                    new BlockPosition(5, 65, 3), Bukkit.createBlockData(same), new BlockPosition(7, 65, 3), stone));
            // A reload comes between the edit and the undo, so the tracking must hold across it.
            s.run("winter reload");
            settle(s);
            // The undo writes the earlier snow back at x 3.
            blocks.edit(s.world, EditCause.UNDO, Map.of(new BlockPosition(3, 65, 3), Bukkit.createBlockData(snow)));
            // The thaw then removes only the blocks the plug-in owns.
            s.run("winter thaw");
            settle(s);
            assertEquals("minecraft:air", at(s, 3, 65, 3), "the undone snow is the plug-in's again");
            assertEquals(same, at(s, 5, 65, 3), "the edit's own snow stays");
            assertEquals("minecraft:stone", at(s, 7, 65, 3));
        }
    }

    @Test
    void theOldJournalMovesIntoTheChunkRecordsAsTheChunkLoads(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/WinterIsComing");
        Files.createDirectories(data);
        // The stand-in names a world's id after its name.
        UUID world = UUID.nameUUIDFromBytes("world:world".getBytes(StandardCharsets.UTF_8));
        // try-with-resources closes the journal, so its entry is on disk before the server starts.
        try (BlockJournal old = new BlockJournal(data.resolve("blocks.jsonl"))) {
            // One entry at (50,65,50): short grass as the original, one snow layer as the expected
            // block.
            old.intent(new BlockJournal.Key(world, 50, 65, 50), "minecraft:short_grass", "minecraft:snow[layers=1]");
        }
        // (50,65,50) lies in chunk (3,3), since 50 >> 4 is 3, so the entry waits in the old
        // journal until that chunk loads.
        try (TestServer s = winter(dir, w -> set(w, 50, 65, 50, "minecraft:snow[layers=1]"))) {
            assertTrue(s.say("winter status").contains("1 positions of the old journal"));
            // Loading chunk (3,3) moves the entry into that chunk's records, so the thaw can
            // restore the original.
            s.server.loadChunk(s.world, 3, 3);
            s.run("winter thaw");
            settle(s);
            assertEquals("minecraft:short_grass", at(s, 50, 65, 50));
            // The old journal is kept as a backup file after the move.
            assertTrue(Files.exists(data.resolve("blocks.jsonl.bak-1.24.1")));
        }
    }
}
