/*
 * Season spots, local seasons and build mode through the commands: spots keep the snow and the
 * snowfall inside them, season rules are stored, shown and applied, and build mode keeps a circle
 * free of snow after Core's edit permit and ends with an action bar; a broken block keeps a halo.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core.region.Region;
import Brirotor.brirotor_core.region.RegionShape;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpotsSeasonsBuildTest {
    /**
     * Snow blocks on the grass (y 65) of the loaded chunks whose centre lies within or beyond radius
     * of (cx, cz); a build area measures from block corners, so its circle is asked at (x + .5, z + .5).
     */
    private static int snow(TestServer s, double cx, double cz, int radius, boolean inside) {
        int n = 0;
        // The grid covers x and z from -32 to 47. For a centre of (0, 0) and radius 12, block 11
        // (centre 11.5, squared 132.25 ≤ 144) is inside, and block 12 (156.25) is outside.
        for (int x = -32; x < 48; x++)
            for (int z = -32; z < 48; z++)
                if ((x + .5 - cx) * (x + .5 - cx) + (z + .5 - cz) * (z + .5 - cz) <= radius * radius == inside && s.world.getBlockAt(x, 65, z).getType() == Material.SNOW) n++;
        return n;
    }

    /** Ticks until done (at most 2000 ticks); the terrain works within a time budget per tick. */
    private static void until(TestServer s, BooleanSupplier done) {
        // 100 rounds of 20 ticks give the 2000-tick limit; the assert fails the test if done is
        // still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) s.tick(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void spotsKeepTheSnowInsideAndAskBeforeAReplace(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-21");
            s.run("@Alex op");
            s.run("@Alex tp 0 65 0");
            // The first spot in a world is confirmed in a chest by clicking slot 2.
            s.run("@Alex winter spot add village 12");
            assertTrue(MenusTest.chest(s.player("Alex")).contains("first spot in world"));
            s.run("@Alex click 2");
            assertEquals(List.of("Season spots: village (world 0, 0, r12)"), s.run("winter spot list"));
            until(s, () -> snow(s, 0, 0, 12, true) > 50);
            assertEquals(0, snow(s, 0, 0, 12, false));
            Player bob = s.player("Bob");
            s.run("@Bob tp 30 65 30");
            // Dust particles stand for snowflakes here. Bob's count is taken away from the spot
            // and must not grow there, but it does grow inside the spot.
            int flakes = bob.particles(Particle.DUST);
            s.tick(40);
            assertEquals(flakes, bob.particles(Particle.DUST), "no snowfall outside the spots");
            s.run("@Bob tp 0 65 0");
            s.tick(40);
            assertTrue(bob.particles(Particle.DUST) > flakes);
            s.run("@Alex tp 20 65 20");
            // Adding an existing name offers to move the spot. Slot 6 does not accept the move,
            // and the list below still shows the old spot.
            s.run("@Alex winter spot add village 8");
            assertTrue(MenusTest.chest(s.player("Alex")).contains("Move spot village from world 0, 0, r12 to world 20, 20, r8?"));
            s.run("@Alex click 6");
            s.tick(1);
            assertEquals(List.of("Season spots: village (world 0, 0, r12)"), s.run("winter spot list"));
            assertEquals(List.of("Spot village removed."), s.run("winter spot remove village"));
        }
    }

    @Test
    void seasonRulesAreStoredShownAndApplied(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-21");
            s.run("@Alex op");
            until(s, () -> snow(s, 0, 0, 100, true) > 0);
            assertEquals(List.of("world world: Snow = off"), s.run("winter season world world snow false"));
            // An unknown key and a value that is not a boolean are both refused with a message,
            // and neither changes the stored rule.
            assertTrue(s.say("winter season world world snowy 1").startsWith("Unknown key 'snowy'"));
            assertEquals(List.of("'maybe' is not a value for snow."), s.run("winter season world world snow maybe"));
            // Once snow is off for the world, the terrain clears its snow over later ticks.
            until(s, () -> snow(s, 0, 0, 100, true) == 0);
            assertTrue(Files.readString(dir.resolve("plugins/WinterIsComing/config.yml")).contains("snow: false"));
            s.run("@Alex winter season menu");
            // Slot 0 opens the world's rules, where slot 6 shows the stored Snow: off.
            s.run("@Alex click 0");
            s.tick(1);
            assertTrue(MenusTest.chest(s.player("Alex")).contains("\n6 Snow: off\n"));
            assertEquals(List.of("world world: Snow inherits again (on)"), s.run("winter season world world snow inherit"));
            s.run("@Alex tp 0 65 0");
            s.run("@Alex winter spot add village 16");
            s.run("@Alex click 2");
            s.tick(1);
            // The spot's season applies where Alex stands, and the status command reports it from
            // his place.
            assertEquals(List.of("spot village: Season = summer"), s.run("winter season spot village season summer"));
            assertTrue(s.say("@Alex winter season").startsWith("Here: Summer, strength 0%"));
            // 3000 ticks give the terrain time to clear, and no snow is left either inside the
            // summer spot or around it.
            s.tick(3000);
            assertEquals(0, snow(s, 0, 0, 100, true), "no snow in the summer spot, nor outside it");
            assertTrue(Files.readString(dir.resolve("plugins/WinterIsComing/spots.yml")).contains("season: summer"));
        }
    }

    @Test
    void buildModeAsksForTheEditPermitKeepsItsCircleFreeAndEnds(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            // 0.002 minutes is 0.12 seconds, about 2.4 ticks, so the build area expires almost at
            // once. The second replace turns on the section with radius 6, the circle the broken
            // block is checked with below.
            Files.writeString(config, Files.readString(config).replace("after-minutes: 30", "after-minutes: 0.002")
                    .replace("enabled: false\n    radius: 6", "enabled: true\n    radius: 6"));
            s.run("winter reload");
            s.run("winter setdate 2026-12-21");
            // The region at (12, 4) with radius 3 denies building but allows the winter flag,
            // which the snow counts at that circle rely on.
            CoreApi.api().orElseThrow().area().regions().sync(s.bootstrap(), "test", List.of(Region.of("test", "yard",
                    new RegionShape.Cylinder(s.world.getUID(), 12, 4, 3, 0, 100)).withFlags(Map.of("build", false, "winter", true))));
            s.run("@Bob tp 12 65 4");
            assertEquals(List.of("You cannot build here."), s.run("@Bob winter build"));
            s.run("@Bob tp 0 65 0");
            // At the origin Core allows building, and the mode clears a circle of 24 blocks.
            assertTrue(s.run("@Bob winter build").contains("Build mode on: no snow within 24 blocks around you."));
            // The wait ends when snow lies outside the circle, at the later halo spot near x 40,
            // and in the yard.
            until(s, () -> snow(s, .5, .5, 24, false) > 50 && snow(s, 40, 0, 6, true) > 0 && snow(s, 12, 4, 3, true) > 0);
            // The yard lies inside the 24-block circle, so the snow inside the circle must be
            // exactly the yard's snow.
            assertEquals(snow(s, 12, 4, 3, true), snow(s, .5, .5, 24, true), "only the columns Core denies keep snow");
            // The broken block at x 40 is outside the build circle; its halo clears a circle of 6
            // around it, and the status counts one halo.
            s.run("@Bob break 40 64 0");
            until(s, () -> snow(s, 40, 0, 6, true) == 0);
            assertTrue(s.say("winter status").contains("halos: 1,"));
            // Build mode can be turned off by command, and the expiry message later arrives as an
            // action bar.
            assertTrue(s.say("@Bob winter build").startsWith("Build mode off."));
            until(s, () -> s.player("Bob").received().contains("[action bar] Your build area has expired."));
        }
    }
}
