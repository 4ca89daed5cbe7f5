/*
 * Cold and warmth, and lamps, run through the plug-in on the stand-in server as the start does.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CorePlugin;
import Brirotor.brirotor_core.region.Region;
import Brirotor.brirotor_core.region.RegionShape;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests fix the plug-in's date to 2026-12-17. They then read results only through command
 * replies, chat, files and what the players' clients were sent, after letting the server run a set
 * number of ticks.
 */
class ColdAndLampsTest {

    /** Cold percent and warmth seconds from /winter warmth. */
    private static int[] warmth(TestServer s, String name) {
        // find searches anywhere in the reply, so text around the two figures is allowed; the
        // assert fails the test at once when the reply no longer carries both numbers.
        Matcher m = Pattern.compile("Cold (\\d+)%, warmth (\\d+) s").matcher(s.say("@" + name + " winter warmth"));
        assertTrue(m.find());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    @Test
    void coldRisesOutsideMoreInABlizzardZoneNotByFireUnderRoofOrWhereDeniedAndMealsWarm(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            s.run("@Op op");
            s.run("@Op tp -20 65 0");
            // The zone is added where Op stands, at x -20, which is where Eve is put later, so Eve
            // is in the blizzard and Bob at the origin is not. The region synced next is a
            // cylinder of radius 3 around x 30, z 0 with cold denied, and Carl stands there.
            s.run("@Op winter blizzard add north 4");
            ((CorePlugin) s.server.getPluginManager().getPlugin("brirotor_core")).services().area().regions()
                    .sync(s.bootstrap(), "test", List.of(Region.of("test", "denied",
                            new RegionShape.Cylinder(s.world.getUID(), 30, 0, 3, -64, 320))
                            .withFlags(Map.of("winteriscoming:cold", false))));
            // Roles: Bob is out in the open, Eve is in the zone and Carl is in the denied region.
            // Dave has a stone block three above his head, and Fay stands two blocks from a
            // campfire.
            for (String line : List.of("@Bob tp 0 65 0", "@Eve tp -20 65 0", "@Carl tp 30 65 0", "@Dave tp 10 65 10",
                    "@Dave place 10 68 10 stone", "@Fay tp 20 65 -20", "@Fay place 22 65 -20 campfire")) s.run(line);
            // Cold needs time to build; 500 ticks is 25 seconds at 20 ticks per second.
            s.tick(500);
            int bob = warmth(s, "Bob")[0], eve = warmth(s, "Eve")[0];
            // The blizzard must more than double the cold: with Bob at 10, Eve needs at least 21.
            assertTrue(bob > 0 && eve > 2 * bob, bob + " " + eve);
            assertEquals(0, warmth(s, "Carl")[0]);
            assertEquals(0, warmth(s, "Dave")[0]);
            assertEquals(60, warmth(s, "Fay")[1]);
            assertTrue(s.player("Fay").received().contains("[action bar] Warmed up: 60 seconds of warmth stored."));
            Player bobPlayer = s.player("Bob");
            // Cold also shows as vanilla freezing, and the lock keeps the server from changing
            // those freeze ticks on its own.
            assertTrue(bobPlayer.getFreezeTicks() > 0 && bobPlayer.isFreezeTickingLocked());
            assertTrue(s.world.effects().getOrDefault("particle CLOUD", 0) > 0);
            // A snowball hit chills; a hot meal takes 50 points away and unlocks the freeze ticks.
            bob = warmth(s, "Bob")[0];
            s.run("@Carl throw Bob");
            int hit = warmth(s, "Bob")[0] - bob;
            assertTrue(hit == 5 || hit == 6, "" + hit);
            assertTrue(s.say("@Bob eat mushroom_stew").contains("The hot meal warms you."));
            // The meal only brings Bob to 0 if his cold, the hit included, is at most 50, so the
            // result stops at zero rather than going negative.
            assertEquals(0, warmth(s, "Bob")[0]);
            assertTrue(bobPlayer.getFreezeTicks() == 0 && !bobPlayer.isFreezeTickingLocked());
            // Out in the cold, the stored warmth drains before any cold builds up.
            s.run("@Fay tp 20 65 20");
            s.tick(200);
            int[] fay = warmth(s, "Fay");
            // After 200 ticks away from the fire, the 60 stored seconds must have started to drain
            // but not run out, and cold must still be 0; fewer than 55 left means at least six
            // seconds were used.
            assertTrue(fay[0] == 0 && fay[1] > 0 && fay[1] < 55, fay[0] + " " + fay[1]);
        }
    }

    @Test
    void lampsToggleAndBoxesAreKeptCycleColoursForNearbyPlayersAndArePrunedWhenGone(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            // Two glass blocks sit side by side at y 66, z 3 as lamp candidates. Near stands a few
            // blocks from them and Far roughly 60 blocks away.
            for (String line : List.of("@Alex op", "@Alex tp 0 65 0", "@Alex place 0 66 3 glass",
                    "@Alex place 1 66 3 glass", "@Alex place 20 80 3 stone", "@Near tp 2 65 2", "@Far tp 45 65 45"))
                s.run(line);
            // Without add, the command toggles: the first call adds the lamp and the second
            // removes it again, as the totals 1 and 0 show.
            assertTrue(s.say("@Alex winter lamp").contains("Lamp added (1 in total)."));
            assertTrue(s.say("@Alex winter lamp").contains("Lamp removed (0 left)."));
            s.run("@Alex winter lamp add");
            s.run("@Alex tp 20 79 0");
            // From this spot the add is refused with the 256-block limit message.
            assertTrue(s.say("@Alex winter lamp add").contains("at most 256 blocks"));
            s.run("@Alex tp 0 65 0");
            s.run("@Alex winter lamp add");
            s.run("@Alex tp 1 65 0");
            // After the step to x 1, the add reports two lamps changed, and the second glass block
            // is then found in the saved file.
            assertTrue(s.say("@Alex winter lamp add").contains("2 lamp(s) changed."));
            String uid = s.world.getUID().toString();
            // lamps.json stores each lamp as the world UUID and x, y, z joined by commas.
            assertTrue(Files.readString(dir.resolve("plugins/WinterIsComing/lamps.json")).contains(uid + ",1,66,3"));
            s.tick(40);
            Location lamp = new Location(s.world, 1, 66, 3);
            // fakeBlock reads the block the player's client was sent at that spot. Near, close by,
            // sees some colour of stained glass, while Far sees none.
            BlockData shown = s.player("Near").fakeBlock(lamp);
            assertTrue(shown.getMaterial().name().endsWith("_STAINED_GLASS"), shown.getAsString());
            assertNull(s.player("Far").fakeBlock(lamp));
            s.tick(20);
            // 20 ticks later the colour Near sees must have moved on to a different one.
            assertNotEquals(shown.getMaterial(), s.player("Near").fakeBlock(lamp).getMaterial());
            // A broken lamp goes at once; one replaced while its chunk was away goes when it loads.
            s.run("@Alex break 0 66 3");
            s.server.unloadChunk(s.world, 0, 0);
            s.world.getBlockAt(1, 66, 3).setType(Material.STONE);
            // Blocks 0 to 15 on x and z lie in chunk 0,0, so both lamps are in the chunk unloaded
            // here. The replaced lamp is dropped when the chunk loads and the broken one is
            // already gone, which leaves an empty list in the file.
            s.server.loadChunk(s.world, 0, 0);
            assertTrue(Files.readString(dir.resolve("plugins/WinterIsComing/lamps.json")).contains("\"lamps\": []"));
        }
    }
}
