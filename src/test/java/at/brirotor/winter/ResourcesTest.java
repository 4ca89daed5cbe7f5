/*
 * The packaged resources at work: the setup questions rewritten with the server's worlds and the
 * configured zone, and an older config.yml that gets the keys it lacks when the plug-in starts.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcesTest {

    @Test
    void setupOffersTheOverworldsAndRecommendsTheConfiguredZone(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.server.createWorld("alpha");
            // A nether world is made so that the first world question can show it is not offered
            // as its own option: only world and alpha are listed.
            s.server.createWorld("world_nether", World.Environment.NETHER);
            // The zone is set in the live config before setup.yml is read, and the question's
            // recommended value follows it.
            s.bootstrap().getConfig().set("timezone", "Asia/Tokyo");
            JsonArray questions = setup(s).getAsJsonArray("questions");
            JsonObject zone = questions.get(0).getAsJsonObject();
            assertEquals("Asia/Tokyo", zone.get("recommended").getAsString());
            // The English question must end in a question mark and then, in brackets, a
            // four-digit-year date, an hour and minute, and one more word with no spaces.
            assertTrue(zone.getAsJsonObject("text").get("en").getAsString().matches(".*\\? \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\S+\\)"));
            JsonObject worlds = questions.get(1).getAsJsonObject();
            assertEquals("[world0=[\"world\"], world1=[\"alpha\"]]", options(worlds));
            assertFalse(worlds.has("recommended"));
            // The configured list holds a world that does not exist and the nether world. The
            // first option keeps that list as it is, and the other worlds follow as their own
            // options.
            s.bootstrap().getConfig().set("worlds", List.of("gone", "world_nether"));
            JsonObject setup = setup(s);
            worlds = setup.getAsJsonArray("questions").get(1).getAsJsonObject();
            assertEquals("[world0=[\"gone\",\"world_nether\"], world1=[\"alpha\"], world2=[\"world\"]]", options(worlds));
            assertEquals("gone, world_nether", worlds.getAsJsonArray("options").get(0).getAsJsonObject()
                    .getAsJsonObject("label").get("en").getAsString());
            // With worlds configured, the question recommends world1; with none configured it had
            // no recommendation at all.
            assertEquals("world1", worlds.get("recommended").getAsString());
            assertFalse(setup.has("worldQuestion"));
        }
    }

    /**
     * The bootstrap serves setup.yml already rewritten, and the text must parse as JSON, which is
     * also valid YAML.
     */
    private static JsonObject setup(TestServer s) {
        return JsonParser.parseReader(new InputStreamReader(s.bootstrap().getResource("setup.yml"), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * Each option becomes "id=" plus the JSON of its config.yml:worlds setting, and the list's
     * toString brackets them, for example [world0=["world"], world1=["alpha"]].
     */
    private static String options(JsonObject question) {
        return question.getAsJsonArray("options").asList().stream().map(o -> o.getAsJsonObject().get("id").getAsString()
                + "=" + o.getAsJsonObject().getAsJsonObject("set").get("config.yml:worlds")).toList().toString();
    }

    @Test
    void anOlderConfigGetsTheMissingKeysAndKeepsItsOwn(@TempDir Path dir) throws Exception {
        // The plug-in folder and the older config must exist before the server starts, because the
        // merge runs at start.
        Path folder = Files.createDirectories(dir.resolve("plugins/WinterIsComing"));
        YamlConfiguration old = new YamlConfiguration();
        // The test starts from the packaged config.yml, drops two sections the merge must restore,
        // and changes two values the merge must keep.
        old.loadFromString(new String(WinterBootstrap.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8));
        old.set("performance", null);
        old.set("snow.wind-blown", null);
        old.set("hub-mode", "off");
        old.set("worlds", List.of("world", "elsewhere"));
        // The halo of the test build: on, with its values and comment untouched.
        old.set("build-mode.halo.enabled", true);
        old.setComments("build-mode.halo.enabled", List.of(" " + WinterSwitches.CANDIDATE_HALO_COMMENT));
        // The saved text is kept so that the backup can be compared with it exactly.
        String older = old.saveToString();
        Files.writeString(folder.resolve("config.yml"), older);
        // Only starting the server matters here; the merge has run by the time the file is read
        // back.
        try (TestServer ignored = TestServer.full(dir)) {
            YamlConfiguration now = YamlConfiguration.loadConfiguration(folder.resolve("config.yml").toFile());
            assertTrue(now.contains("performance.max-millis-per-tick") && now.contains("snow.wind-blown.angle"));
            assertEquals("off", now.getString("hub-mode"));
            assertEquals(List.of("world", "elsewhere"), now.getStringList("worlds"));
            // The halo switch, saved as on with the candidate comment, comes back off after start,
            // while the user's hub-mode and worlds stay.
            assertFalse(now.getBoolean("build-mode.halo.enabled"));
            try (var files = Files.list(folder)) {
                // The backup's name starts with config.yml.bak-, and orElseThrow fails the test if
                // the merge wrote none.
                Path backup = files.filter(f -> f.getFileName().toString().startsWith("config.yml.bak-")).findFirst().orElseThrow();
                assertEquals(older, Files.readString(backup));
            }
        }
    }
}
