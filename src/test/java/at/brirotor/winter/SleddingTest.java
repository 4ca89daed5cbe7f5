/*
 * Sledding through the start's boat lines: the speed-up on snow (capped, refused where a region
 * denies the sledding flag), the sled commands, and a timed ride within the bounds of its start
 * and finish areas.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core.region.Region;
import Brirotor.brirotor_core.region.RegionShape;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SleddingTest {
    /**
     * Only the X and Z parts are measured, so a drop in height adds nothing to the speed.
     */
    private static double speed(Entity boat) {
        Vector v = boat.getVelocity();
        return Math.hypot(v.getX(), v.getZ());
    }

    @Test
    void aBoatOnSnowGoesFasterUpToTheMaximumButNotWhereSleddingIsDenied(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-07-01");
            // Ten snow blocks at y 64, from x 0 to x 9 on row z 0, form the track the boat moves
            // along.
            for (int x = 0; x < 10; x++) s.world.getBlockAt(x, 64, 0).setType(Material.SNOW_BLOCK);
            s.run("@Bob tp 0 65 0");
            s.run("@Bob boat");
            Entity boat = s.player("Bob").getVehicle();
            s.run("@Bob move 1 65 0.5");
            // On snow the speed becomes 0.5 × 1.048 = 0.524.
            assertEquals(0.5 * (1 + 0.6 * 0.08), speed(boat), 1e-9);
            // Moving while dropping from y 65 to 64.5 pushes the result above the cap, so it is
            // held at 0.7.
            s.run("@Bob move 1.68 64.5 0.5");
            assertEquals(0.7, speed(boat), 1e-9, "downhill, capped at sledding.max-speed");
            // Two moves past the track's end at x 9: the first leaves the snow and the second is
            // measured on plain ground.
            s.run("@Bob move 12 65 0.5");
            s.run("@Bob move 12.5 65 0.5");
            assertEquals(0.5, speed(boat), 1e-9, "no snow");
            // Core is given a region, shaped as a cylinder that the moves to x 6 fall inside, with
            // the plug-in's sledding flag set to false.
            CoreApi.api().orElseThrow().area().regions().sync(s.bootstrap(), "test", List.of(Region.of("test", "rink",
                    new RegionShape.Cylinder(s.world.getUID(), 6, 0, 2, 0, 100)).withFlags(Map.of("winteriscoming:sledding", false))));
            // The same two-move pattern as before, now ending inside the region on snow, so the
            // speed stays at 0.5.
            s.run("@Bob move 6 65 0.5");
            s.run("@Bob move 6.5 65 0.5");
            assertEquals(0.5, speed(boat), 1e-9, "the sledding flag is denied here");
        }
    }

    @Test
    void sledCommandsSetListShowAndDeleteRuns(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            s.run("@Alex tp 0 65 0");
            // A finish is refused until its run has a start in that world.
            assertEquals(List.of("Set the start of hill in this world first."), s.run("@Alex winter sled finish hill"));
            assertEquals(List.of("Start of hill set here."), s.run("@Alex winter sled create hill"));
            s.run("@Alex tp 30 65 0");
            // "HILL" reaches the run created as "hill", so run names are matched regardless of
            // case.
            assertEquals(List.of("Finish of hill set here."), s.run("@Alex winter sled finish HILL"));
            assertTrue(s.say("@Alex winter sled create bad!").contains("Run names are"));
            // The console gets the list as a line of text, while a player is sent a chest menu
            // that lists hill in slot 0.
            assertEquals(List.of("Sled runs: hill"), s.run("winter sled list"));
            s.run("@Alex winter sled list");
            assertTrue(MenusTest.chest(s.player("Alex")).contains("\n0 hill"));
            assertEquals(List.of("Nobody has finished hill yet."), s.run("@Bob winter sled top hill"));
            // Deleting asks for confirmation in a chest; clicking slot 2 (Yes) and one tick later,
            // the run is gone.
            s.run("@Alex winter sled delete hill");
            assertTrue(MenusTest.chest(s.player("Alex")).contains("2 Yes"));
            s.run("@Alex click 2");
            s.tick(1);
            assertEquals(List.of("There is no sled run 'hill'."), s.run("winter sled top hill"));
        }
    }

    @Test
    void aRideIsTimedWithinTheAreasOfARunWithAFinishAndLeavingTheBoatCancelsIt(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            // Two runs are made: "open" with only a start at z 40, and "hill" with a start at x 0
            // and a finish at x 30 on row z 0.
            for (String line : List.of("tp 0 65 40", "winter sled create open", "tp 0 65 0", "winter sled create hill",
                    "tp 30 65 0", "winter sled finish hill")) s.run("@Alex " + line);
            s.run("@Bob tp 10 65 40");
            s.run("@Bob boat");
            // Entering the start of a run that has no finish begins no ride.
            assertEquals(List.of(), s.run("@Bob move 0.5 65 40.5"), "a run without a finish");
            s.run("@Bob move 10 65 0.5");
            // At x 3.1 Bob is still outside hill's start area; one more step to x 3 starts the
            // ride.
            assertEquals(List.of(), s.run("@Bob move 3.1 65 0.5"));
            assertEquals(List.of("hill: go!"), s.run("@Bob move 3 65 0.5"));
            assertEquals(List.of(), s.run("@Bob move 2 65 0.5"), "no new start inside the start area");
            // Twenty ticks pass so the ride has a time to report before the finish.
            s.tick(20);
            // At x 27.9 Bob is still outside the finish area, and x 28 ends the ride with a time,
            // a rank and a best-time note.
            assertEquals(List.of(), s.run("@Bob move 27.9 65 0.5"));
            assertTrue(s.say("@Bob move 28 65 0.5").matches("hill: 0:\\d\\d\\.\\d{3}, rank 1\\. Your best time!"));
            assertTrue(s.say("@Alex winter sled top hill").contains("1. Bob: 0:"));
            // A new ride is started; taking the boat command again leaves the boat and cancels it.
            s.run("@Bob move 10 65 0.5");
            s.run("@Bob move 2.5 65 0.5");
            assertEquals(List.of("Run cancelled."), s.run("@Bob boat"));
            // Bob gets back in, but reaching the finish now reports nothing, because no ride is
            // open.
            s.run("@Bob boat");
            assertEquals(List.of(), s.run("@Bob move 28.5 65 0.5"), "no run open after leaving the boat");
        }
    }
}
