/*
 * The start: Lite mode without Core, full mode with it (status, reload, a broken config refused,
 * a restart that reads back what the last run stored).
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void fullModeStartsReloadsRefusesABrokenConfigAndReadsBackAfterARestart(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            assertInstanceOf(WinterPlugin.class, s.bootstrap().fullPlugin());
            assertTrue(s.say("winter").contains("Winter on "));
            assertTrue(s.say("winter reload").contains("reloaded"));
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            String good = Files.readString(config);
            Files.writeString(config, "worlds: [unclosed\n");
            assertTrue(s.say("winter reload").contains("did not work"));
            assertTrue(s.say("winter").contains("Winter on "));
            Files.writeString(config, good);
            s.run("winter setdate 2026-12-24");
        }
        try (TestServer s = TestServer.full(dir)) {
            assertTrue(s.say("winter").contains("2026-12-24"));
        }
    }
}
