/*
 * Status (console, player, damaged chunks), the date tools, the fast season clock and the
 * placeholders, run as commands on the stand-in server with Core's stand-in.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CorePlugin;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusDateToolsTest {

    @Test
    void statusForConsoleAndPlayerListsUnreadableChunks(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-24");
            String console = s.say("winter status");
            // The console sees the raw phase, holiday and mode names.
            assertTrue(console.startsWith("Winter on 2026-12-24: phase WINTER, strength 100%, holiday CHRISTMAS, mode MANUAL"), console);
            // The terrain line must have every template brace filled in.
            assertTrue(console.contains("Terrain work: ") && !console.contains("{"), console);
            s.run("@Alex op");
            // An operator player sees the same status with readable names such as Winter and
            // Manual date.
            assertTrue(s.say("@Alex winter status").startsWith("Winter on 2026-12-24: phase Winter, strength 100%, holiday Christmas, mode Manual date"));
            // A fresh world has no damaged chunks.
            assertEquals(List.of("Damaged chunks: 0"), s.run("winter status damaged"));
            Chunk chunk = s.world.getChunkAt(1, 2);
            // The bytes are written while the chunk is unloaded, so loading it reads them under
            // the record key "tracked" as if they came from disk.
            chunk.unload();
            chunk.getPersistentDataContainer().set(new NamespacedKey(s.bootstrap(), "tracked"), PersistentDataType.BYTE_ARRAY, new byte[] {1, 2, 3});
            chunk.load();
            // Chunk records that can't be read are listed by world name and chunk coordinates.
            assertEquals(List.of("Damaged chunks: world (1, 2)"), s.run("winter status damaged"));
        }
    }

    @Test
    void dateToolsPreviewSetResumeAndThawAfterConfirming(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            Player bob = s.player("Bob");
            // A duel is started, and the second player accepts it with the button id that the
            // regex cuts out of the last message.
            s.run("@Alex winter duel Bob");
            s.run("@Bob corebutton " + bob.received().getLast().replaceAll(".*\\[Accept] \\[/corebutton (\\w+)].*", "$1"));
            // A month without its leading zero is refused, with the expected format in the reply.
            assertEquals(List.of("'2026-7-1' is not a date. Use YYYY-MM-DD."), s.run("winter setdate 2026-7-1"));
            s.run("winter setdate 2026-12-24");
            // After the date is set, the first player is no longer in a duel.
            assertTrue(s.say("@Alex winter surrender").contains("not in a duel"));
            // The manual date is written to state.json at once.
            assertTrue(Files.readString(dir.resolve("plugins/WinterIsComing/state.json")).contains("2026-12-24"));
            // A preview only computes the phase for another date; the status below still shows the
            // set date.
            assertEquals(List.of("2027-07-01: phase OFF, strength 0%, holiday NONE."), s.run("winter preview 2027-07-01"));
            assertTrue(s.say("winter status").startsWith("Winter on 2026-12-24: phase WINTER"));
            s.tick(200);
            // Thaw only opens a confirmation: until it is confirmed, the mode stays manual and the
            // snow laid during the 200 ticks stays in place.
            s.run("@Alex winter thaw");
            assertTrue(s.say("winter status").contains("mode MANUAL") && snow(s) > 0);
            // Clicking slot 2 confirms the thaw, and 100 ticks are enough to remove every layer in
            // the scanned area.
            s.run("@Alex click 2");
            s.tick(100);
            assertTrue(s.say("winter status").contains("mode THAW") && snow(s) == 0);
            s.run("winter resume");
            // Resume drops the manual date and goes back to the calendar.
            assertTrue(s.say("winter status").contains("mode CALENDAR"));
        }
    }

    /**
     * Counts snow blocks at y 65 over chunks -2 to 2 on both axes, the same square StartTest
     * scans.
     */
    private static int snow(TestServer s) {
        int layers = 0;
        for (int x = -32; x < 48; x++)
            for (int z = -32; z < 48; z++) if (s.world.getBlockAt(x, 65, z).getType() == Material.SNOW) layers++;
        return layers;
    }

    @Test
    void weeklySeasonClockMovesThePublishedSeason(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            // Turns the season clock on in weekly mode; if the default text did not match, replace
            // would leave the file unchanged and the checks below would fail.
            Files.writeString(config, Files.readString(config).replace("enabled: false\n  mode: real", "enabled: true\n  mode: weekly"));
            s.run("winter reload");
            // Weeks from the start 2026-01-05: spring, summer, autumn, winter. The calendar alone has winter on both days.
            s.run("winter setdate 2026-01-12");
            assertTrue(s.say("winter status").contains("phase OFF, strength 0%"));
            s.run("winter setdate 2026-01-29");
            // A later day falls in the clock's winter week, at full strength.
            assertTrue(s.say("winter status").contains("phase WINTER, strength 100%"));
        }
    }

    @Test
    void placeholdersAnswerThroughCoresRegistry(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            Player alex = s.player("Alex");
            // Core's placeholder registry is asked directly, the way other plug-ins would resolve
            // the winter keys.
            var placeholders = ((CorePlugin) s.server.getPluginManager().getPlugin("brirotor_core")).services().placeholders();
            String season = "%winter_phase% %winter_strength% %winter_holiday% %winter_season_year% %winter_date% "
                    + "%winter_days_to_next_milestone% %winter_active%";
            s.run("winter setdate 2026-12-24");
            // The seven values come back in the order of the keys in the template, with 39 days to
            // the next milestone.
            assertEquals("WINTER 100 CHRISTMAS 2026 2026-12-24 39 true", placeholders.apply(alex, alex, season));
            s.run("winter setdate 2027-07-01");
            // Out of season the days-to-next-milestone key resolves to an empty string, which
            // leaves two spaces, and the season year stays the same as before.
            assertEquals("OFF 0 NONE 2026 2027-07-01  false", placeholders.apply(alex, alex, season));
            // Builds one template from every key in WinterPlaceholders.KEYS; any key left
            // unresolved would leave a percent sign behind.
            String all = String.join(" ", WinterPlaceholders.KEYS.stream().map(k -> "%winter_" + k + "%").toList());
            assertFalse(placeholders.apply(alex, alex, all).contains("%"));
        }
    }
}
