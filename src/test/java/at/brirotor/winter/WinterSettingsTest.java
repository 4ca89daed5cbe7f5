/*
 * Range checks of WinterSettings.read on the Bukkit stand-in's YamlConfiguration: a complete
 * config reads, the newer keys fall back to their defaults when absent, a value inside a range is
 * taken and one outside it refuses the whole config, and biome names are compared in one form.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.brirotor.winter.world.SnowCover;

import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

final class WinterSettingsTest {

    /** Every key read requires, with the newer keys left out so their defaults apply. */
    private static YamlConfiguration base() throws Exception {
        // The YAML fills every section read requires; snow.cover, snow.ramps, snow.wind-blown and
        // performance.max-millis-per-tick are left out so that newerKeysFallBackToTheirDefaults
        // sees their defaults.
        YamlConfiguration c = new YamlConfiguration();
        // excluded-biomes mixes three forms on purpose (a bare upper-case name, a namespaced
        // mixed-case name and a non-minecraft namespace); biomeNamesAreComparedInOneForm checks
        // that all three come out in one form.
        c.loadFromString(String.join("\n",
                "worlds: [world]",
                "timezone: Europe/Vienna",
                "calendar: {start: '11-01', peak: '12-21', thaw: '02-01', end: '03-31'}",
                "snow:",
                "  max-layers: 8",
                "  excluded-biomes: [DESERT, 'minecraft:Badlands', 'terralith:moonlight_grove']",
                "  clear-materials: []",
                "frost: {enabled: true, ocean-radius: 24, inland-radius: 10, search-budget: 4096,"
                        + " shore-materials: [STONE]}",
                "protection: {protect-core-regions: false, region-flag: winter}",
                "performance: {period-ticks: 20, columns-per-cycle: 64, changes-per-cycle: 16,"
                        + " max-tracked-blocks: 50000}",
                "weather: {enabled: true, snow-chance-at-peak: 0.5, interval-seconds: 600}",
                "spawns: {enabled: true, skeleton-weight-at-peak: 1.0, spider-weight-at-peak: 1.0,"
                        + " creeper-weight-at-peak: 1.0}",
                "holidays: {advent: true, christmas: true, new-year: true, christmas-start: '12-24',"
                        + " christmas-end: '12-26', fireworks: true, reward-material: COOKIE,"
                        + " reward-amount: 3}",
                ""));
        return c;
    }

    /**
     * Each call parses a fresh base, so a config carries exactly one override; set replaces
     * whatever the dotted path held after parsing.
     */
    private static YamlConfiguration with(String path, Object value) throws Exception {
        YamlConfiguration c = base();
        c.set(path, value);
        return c;
    }

    @Test
    void newerKeysFallBackToTheirDefaults() throws Exception {
        WinterSettings s = WinterSettings.read(base());
        // When cover is absent it reads as SMOOTH, and the other terrain switches take the values
        // asserted below.
        assertEquals(SnowCover.Mode.SMOOTH, s.terrain().cover());
        assertTrue(s.terrain().ramps());
        assertTrue(s.terrain().removeTallPlants());
        assertFalse(s.terrain().coverStairsAndSlabs());
        assertEquals(30.0, s.windBlown().angle());
        assertEquals(270.0, s.windBlown().from());
        assertEquals(12, s.windBlown().maxHeight());
        assertEquals(4, s.windBlown().maxLayers());
        assertTrue(s.windBlown().leavesBlock());
        // A positive default budget of 1.0 makes timed() true; zeroMillisTurnsTheTimeBudgetOff
        // shows that 0.0 turns it false.
        assertEquals(1.0, s.maxMillis());
        assertTrue(s.timed());
        // 20, 64 and 16 are the counts that shipped before the time budget.
        assertTrue(s.oldDefaultCounts());
    }

    @Test
    void goodValuesAreRead() throws Exception {
        YamlConfiguration c = base();
        // "Classic" in mixed case still maps to CLASSIC, while "deep" is refused in
        // outOfRangeValuesRefuseTheConfig.
        c.set("snow.cover", "Classic");
        c.set("snow.ramps", false);
        c.set("snow.wind-blown.angle", 45.0);
        c.set("snow.wind-blown.wind-from", 90.0);
        c.set("snow.wind-blown.max-height", 6);
        // Eight is the top wind-blown layer count accepted; nine is refused further down.
        c.set("snow.wind-blown.max-layers", 8);
        c.set("snow.wind-blown.leaves-block", false);
        c.set("performance.max-millis-per-tick", 2.5);
        WinterSettings s = WinterSettings.read(c);
        assertEquals(SnowCover.Mode.CLASSIC, s.terrain().cover());
        assertFalse(s.terrain().ramps());
        assertEquals(45.0, s.windBlown().wind().angle());
        assertEquals(90.0, s.windBlown().wind().from());
        assertEquals(6, s.windBlown().wind().maxHeight());
        assertEquals(8, s.windBlown().maxLayers());
        assertFalse(s.windBlown().leavesBlock());
        assertEquals(2.5, s.maxMillis());
    }

    @Test
    void zeroMillisTurnsTheTimeBudgetOff() throws Exception {
        // Zero is accepted rather than refused as out of range, and the budget is then reported as
        // off; -1.0 is refused.
        assertFalse(WinterSettings.read(with("performance.max-millis-per-tick", 0.0)).timed());
    }

    @Test
    void countsAnOperatorChoseAreNotOldDefaults() throws Exception {
        // Raising only changes-per-cycle from 16 to 20 is enough to clear the flag, so all three
        // counts must match 20, 64 and 16.
        assertFalse(WinterSettings.read(with("performance.changes-per-cycle", 20)).oldDefaultCounts());
    }

    @Test
    void countRangesFollowTheAdminSliderAndTheTerrainCeilings() throws Exception {
        // The speed slider writes changes up to 512; the terrain caps columns at 8192.
        assertEquals(512, WinterSettings.read(with("performance.changes-per-cycle", 512)).changes());
        // Both ceilings are inclusive: 512 and 8192 are read back, while 513, 8193 and a zero
        // change count throw.
        assertEquals(8192, WinterSettings.read(with("performance.columns-per-cycle", 8192)).columns());
        assertThrows(IllegalArgumentException.class,
                () -> WinterSettings.read(with("performance.changes-per-cycle", 513)));
        assertThrows(IllegalArgumentException.class,
                () -> WinterSettings.read(with("performance.columns-per-cycle", 8193)));
        assertThrows(IllegalArgumentException.class,
                () -> WinterSettings.read(with("performance.changes-per-cycle", 0)));
    }

    @Test
    void outOfRangeValuesRefuseTheConfig() throws Exception {
        // Each row is a key and a bad value; every row goes into its own fresh base, so a refusal
        // can only come from that one value.
        for (Object[] bad : new Object[][] {
                {"performance.max-millis-per-tick", -1.0},
                {"performance.max-millis-per-tick", 50.5},
                {"performance.max-millis-per-tick", Double.NaN},
                {"snow.wind-blown.angle", 61.0},
                {"snow.wind-blown.wind-from", 361.0},
                {"snow.wind-blown.max-height", 0},
                {"snow.wind-blown.max-height", 25},
                {"snow.wind-blown.max-layers", 9},
                {"snow.cover", "deep"},
                {"snow.biome-depth.plains", 1.5},
                {"snow.biome-depth.plains", "lots"}}) {
            // The key = value text becomes the failure message, so a row that is wrongly accepted
            // names itself.
            assertThrows(IllegalArgumentException.class, () -> WinterSettings.read(with((String) bad[0], bad[1])),
                    bad[0] + " = " + bad[1]);
        }
    }

    @Test
    void biomeNamesAreComparedInOneForm() throws Exception {
        // biomeKey trims, lower-cases and adds the minecraft namespace when none is given; a name
        // that already has a namespace keeps it.
        assertEquals("minecraft:desert", WinterSettings.biomeKey("DESERT"));
        assertEquals("minecraft:desert", WinterSettings.biomeKey(" minecraft:Desert "));
        assertEquals("terralith:moonlight_grove", WinterSettings.biomeKey("terralith:moonlight_grove"));
        // read passes every excluded-biomes entry through biomeKey, so 'minecraft:Badlands' is
        // stored as minecraft:badlands.
        assertEquals(Set.of("minecraft:desert", "minecraft:badlands", "terralith:moonlight_grove"),
                WinterSettings.read(base()).excludedBiomes());
    }

    @Test
    void biomeDepthOverridesTheBuiltInShares() throws Exception {
        YamlConfiguration c = base();
        // One override uses a namespaced key and one uses a *ocean* pattern; share then finds them
        // from the bare names plains and deep_cold_ocean.
        c.set("snow.biome-depth.minecraft:plains", 0.3);
        c.set("snow.biome-depth.*ocean*", 0.1);
        SnowCover.BiomeTable biomes = WinterSettings.read(c).terrain().biomes();
        assertEquals(0.3, biomes.share("plains", 0.8, 0.4));
        assertEquals(0.1, biomes.share("deep_cold_ocean", 0.5, 0.5));
        // Without overrides the built-in table answers.
        assertEquals(0.9, WinterSettings.read(base()).terrain().biomes().share("snowy_plains", 0, 0.5));
    }
}
