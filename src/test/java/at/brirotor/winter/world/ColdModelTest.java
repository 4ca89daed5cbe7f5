/*
 * The cold rules: rates by exposure, protection, freeze ticks, food, night and the cold.* settings.
 */
package at.brirotor.winter.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ColdModelTest {
    /**
     * Also compared below with what an empty config reads.
     */
    private static final ColdModel.Settings S = ColdModel.Settings.DEFAULTS;

    @Test
    void ratesByExposureAndProtectionFreezeTicksFoodAndNight() {
        // Warm and sheltered melt at fixed rates, 0.125 and 1/60 per second, whatever the three
        // switches say.
        assertEquals(-0.125, ColdModel.perSecond(ColdModel.Exposure.WARM, S, 1, true, true, true, 0));
        assertEquals(-1 / 60.0, ColdModel.perSecond(ColdModel.Exposure.SHELTERED, S, 1, true, true, true, 0));
        // The bare outside rate, 1/180 per second, takes frost from 0 to 1 in three minutes.
        assertEquals(1 / 180.0, ColdModel.perSecond(ColdModel.Exposure.OUTSIDE, S, 1, false, false, false, 0), 1e-12);
        // Each switch multiplies the rate (1.5, 1.3, 2) and protection 2 halves it: 1.95 / 180,
        // about 0.0108 per second.
        assertEquals(1 / 180.0 * 1.5 * 1.3 * 2 * 0.5,
                ColdModel.perSecond(ColdModel.Exposure.OUTSIDE, S, 1, true, true, true, 2), 1e-12);
        // Full leather or no season gains nothing outside and melts at the sheltered rate.
        assertEquals(-1 / 60.0, ColdModel.perSecond(ColdModel.Exposure.OUTSIDE, S, 1, true, true, true, 4));
        assertEquals(-1 / 60.0, ColdModel.perSecond(ColdModel.Exposure.OUTSIDE, S, 0, false, false, false, 0));
        // The true flag adds one point to protection 2, while 4 stays at 4.
        assertEquals(4, ColdModel.protection(4, true));
        assertEquals(3, ColdModel.protection(2, true));
        // 0.95 + 5 × 1/60 ≈ 1.033 is clamped to 1, and 0.05 − 0.125 is clamped to 0.
        assertEquals(1.0, ColdModel.step(0.95, 1 / 60.0, 5));
        assertEquals(0.0, ColdModel.step(0.05, -0.125, 1));
        assertEquals(28, ColdModel.freezeTicks(0.5, S));
        assertEquals(139, ColdModel.freezeTicks(1, new ColdModel.Settings(true, 1, false, 4, 3, true, true, 0.5)));
        assertEquals(70, ColdModel.freezeTicks(0.5, new ColdModel.Settings(true, 0.4, true, 4, 3, true, true, 0.5)));
        // No frost gives no freeze ticks.
        assertEquals(0, ColdModel.freezeTicks(0, S));
        // Campfire warms with the flag set and lava even without it; a furnace without the flag
        // and a torch even with it do not.
        assertTrue(ColdModel.warms(Material.CAMPFIRE, true) && ColdModel.warms(Material.LAVA, false));
        assertFalse(ColdModel.warms(Material.FURNACE, false) || ColdModel.warms(Material.TORCH, true));
        // A hot meal takes 0.5 off without going below 0: 0.75 becomes 0.25 and 0.3 becomes 0,
        // while bread leaves frost as it was.
        assertEquals(0.0, ColdModel.afterFood(0.3, Material.RABBIT_STEW, S));
        assertEquals(0.25, ColdModel.afterFood(0.75, Material.BEETROOT_SOUP, S));
        assertEquals(0.75, ColdModel.afterFood(0.75, Material.BREAD, S));
        // Night runs from 13000 to 22999 and repeats every 24000 ticks; -1000 is not night.
        assertTrue(ColdModel.night(13000) && ColdModel.night(24000 + 22999));
        assertFalse(ColdModel.night(12999) || ColdModel.night(23000) || ColdModel.night(-1000));
    }

    private static ColdModel.Settings read(String yaml) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        // Parses the string as YAML before Settings.read takes the values from it.
        c.loadFromString(yaml);
        return ColdModel.Settings.read(c);
    }

    @Test
    void settingsReadDefaultsSwitchesAndRefusals() throws Exception {
        // An empty config reads as the defaults.
        assertEquals(S, read(""));
        // Item ids are trimmed and may carry the minecraft: prefix.
        ColdModel.Settings read = read("cold:\n  warm-radius: 8\n  hand-warmers: [' minecraft:torch']\n");
        assertEquals(8, read.warmRadius());
        assertEquals(Set.of(Material.TORCH), read.handWarmers());
        // Disabling a feature zeroes it: warm food becomes 0 and the hand warmers are empty.
        read = read("cold:\n  hot-meals: {enabled: false}\n  warm-hands: {enabled: false}\n");
        assertEquals(0.0, read.warmFood());
        assertEquals(Set.of(), read.handWarmers());
        // Each must throw: frost over 1 or NaN, minutes-to-freeze 0.1, warm radius 0 or 9 (8
        // passes), an unknown or legacy item, and warm food 2 even with hot meals off.
        for (String bad : new String[] {"max-frost: 1.2", "max-frost: .nan", "minutes-to-freeze: 0.1", "warm-radius: 0",
                "warm-radius: 9", "hand-warmers: [NOT_AN_ITEM]", "hand-warmers: [LEGACY_SNOW]",
                "warm-food: 2\n  hot-meals: {enabled: false}"})
            assertThrows(IllegalArgumentException.class, () -> read("cold:\n  " + bad + "\n"), bad);
    }
}
