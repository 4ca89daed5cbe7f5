/*
 * BuildAreas: the cooldown and the area limit (own and unlimited areas left out), the time a
 * stopped area stays free, and the halos (skipped inside an area, renewed nearby, the oldest
 * evicted, masked by the permit, gone when switched off).
 */
package at.brirotor.winter.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BuildAreasTest {
    static final UUID W = UUID.randomUUID(), A = UUID.randomUUID(), B = UUID.randomUUID();
    static final BuildAreas.Permit ALL = BuildAreas.Permit.ALL;
    /**
     * The clock each BuildAreas here reads; the tests move time by assigning it.
     */
    long now;

    BuildAreas areas(boolean halo) {
        BuildAreas areas = new BuildAreas(() -> now);
        // The assertions rely on a default radius of 24, a cap of 64, a cooldown of 10 s, one
        // counted area, 60 s of freedom after a stop and at most two halos.
        areas.configure(new BuildAreas.Settings(24, 64, 60_000, 1, 10_000, halo, 6, 60_000, 2, 64));
        return areas;
    }

    @Test
    void startsKeepTheCooldownAndTheLimitAndAStoppedAreaStaysFreeForItsTime() {
        BuildAreas areas = areas(false);
        // Radius 0 asks for the default, so the area gets 24.
        assertEquals(24, areas.start(A, W, 0, 0, 0, false, ALL).area().radius());
        now = 5_000;
        // Five seconds into the cooldown the answer carries A's current area and the 5_000 ms
        // still to wait.
        assertEquals(new BuildAreas.Started(BuildAreas.Outcome.COOLDOWN, areas.area(A).orElseThrow(), 5_000),
                areas.start(A, W, 0, 0, 0, false, ALL));
        // B is refused because A's area fills the limit; the true flag in the next call lifts the
        // limit, and that area is then not counted.
        assertEquals(BuildAreas.Outcome.LIMIT, areas.start(B, W, 200, 0, 0, false, ALL).outcome());
        assertEquals(BuildAreas.Outcome.STARTED, areas.start(B, W, 200, 0, 0, true, ALL).outcome());
        now = 20_000;
        // The requested radius 100 is cut to 64; by 20_000 the cooldown is over, and the area at
        // the origin is replaced.
        assertEquals(64, areas.start(A, W, 100, 0, 100, false, ALL).area().radius(), "own area replaced, radius capped");
        assertFalse(areas.free(W, 0, 0));
        assertEquals(1, areas.counted());
        areas.stop(A);
        now = 79_999;
        // Stopped at 20_000, the area stays free until 80_000; one millisecond left still reads as
        // one minute. Column 36 is the edge of the area at x 100 with radius 64.
        assertEquals(1, areas.area(A).orElseThrow().minutesLeft(now));
        assertTrue(areas.free(W, 36, 0), "a stopped area stays free for after-minutes");
        // Nothing expires before 80_000; at 80_000 the area is neither free nor kept.
        assertEquals(List.of(), areas.expire());
        now = 80_000;
        assertFalse(areas.free(W, 100, 0));
        assertEquals(List.of(A), areas.expire().stream().map(BuildAreas.Area::player).toList());
        // With A's counted area expired, B may start a counted one again.
        assertEquals(BuildAreas.Outcome.STARTED, areas.start(B, W, 0, 0, 0, false, ALL).outcome());
    }

    @Test
    void halosAreSkippedInsideAnAreaRenewedNearbyEvictedOldestFirstAndMasked() {
        BuildAreas areas = areas(true);
        areas.start(A, W, 0, 0, 24, false, ALL);
        // Against the area of radius 24 at the origin, a halo at x 18 is skipped and one at x 19
        // is made.
        assertNull(areas.halo(B, W, 18, 0, () -> ALL));
        assertNotNull(areas.halo(B, W, 19, 0, () -> ALL));
        assertNotNull(areas.halo(B, W, 100, 0, () -> ALL));
        // A request at x 20 renews the nearby halo at 19 instead of making a new one.
        assertNull(areas.halo(B, W, 20, 0, () -> ALL), "renews the halo at 19");
        // This halo's permit allows only x below 302; as the third halo with two at most, it
        // pushes out the oldest, at x 100.
        assertNotNull(areas.halo(B, W, 300, 0, () -> (x, z) -> x < 302));
        assertEquals(2, areas.halos());
        assertFalse(areas.free(W, 100, 0), "the oldest halo went");
        assertTrue(areas.free(W, 301, 0) && !areas.free(W, 302, 0));
        // The halo made at time 0 has lapsed by 60_000.
        now = 60_000;
        assertFalse(areas.free(W, 301, 0));
        // Switching halos off drops the ones already held.
        areas.configure(new BuildAreas.Settings(24, 64, 60_000, 1, 10_000, false, 6, 60_000, 2, 64));
        assertEquals(0, areas.halos());
    }
}
