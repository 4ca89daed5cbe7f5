/*
 * The warmth reserve rules: charging once cold is gone, draining before cold builds, the cap,
 * the switch and the settings' range checks.
 */
package at.brirotor.winter.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class WarmthReserveTest {
    private static final WarmthReserve.Settings S = WarmthReserve.Settings.DEFAULTS;

    @Test
    void chargesAfterColdIsGoneDrainsBeforeColdBuildsAndIsCapped() {
        ColdModel.Exposure warm = ColdModel.Exposure.WARM, outside = ColdModel.Exposure.OUTSIDE;
        // Frost 5 melts at 0.5 per second in 10 s; the other 10 s charge at 3 per second, to 30.
        assertEquals(new WarmthReserve.Step(30, 0), WarmthReserve.step(0, 5, warm, -0.5, 20, S));
        // 50 plus 20 s of charge is capped at 60.
        assertEquals(new WarmthReserve.Step(60, 0), WarmthReserve.step(50, 0, warm, -0.125, 20, S));
        // The first 15 s drain the reserve at 1 per second; the last 5 s build 0.5 frost.
        assertEquals(new WarmthReserve.Step(0, 0.5), WarmthReserve.step(15, 0, outside, 0.1, 20, S));
        // A reserve above the cap is cut to 60 first, then 5 s drain it to 55.
        assertEquals(new WarmthReserve.Step(55, 0), WarmthReserve.step(100, 0, outside, 0.1, 5, S));
        // Sheltered, the reserve still drains to 5 while frost falls by 0.1.
        assertEquals(new WarmthReserve.Step(5, 0.5), WarmthReserve.step(15, 0.6, ColdModel.Exposure.SHELTERED, -0.01, 10, S));
        // Switched off, the reserve is dropped and frost builds for all 10 s.
        assertEquals(new WarmthReserve.Step(0, 1), WarmthReserve.step(40, 0, outside, 0.1, 10,
                new WarmthReserve.Settings(false, 20, 60)));
    }

    @Test
    void settingsReadRefusesOutOfRange() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        assertEquals(S, WarmthReserve.Settings.read(c));
        // A charge time of 0, a duration of 601 s and an infinite value must each be refused.
        for (String bad : new String[] {"charge-seconds: 0", "duration-seconds: 601", "charge-seconds: .inf"}) {
            c.loadFromString("cold:\n  reserve:\n    " + bad + "\n");
            assertThrows(IllegalArgumentException.class, () -> WarmthReserve.Settings.read(c), bad);
        }
    }
}
