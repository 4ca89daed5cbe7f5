/*
 * Community missions: snowball hits and hot meals advance them, a finished goal is announced to
 * everyone once and its reward is claimed once; and the goal rules of the configuration.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.brirotor.winter.CommunityMissions.Definition;
import at.brirotor.winter.CommunityMissions.Objective;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The first test plays a mission to its end through commands; the second reads mission settings
 * straight from YAML without a server.
 */
class CommunityMissionsTest {

    @Test
    void hitsAndMealsAdvanceMissionsAndAFinishedGoalIsAnnouncedAndRewardedOnce(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            // Lowering every "goal: 50" to 2 makes the meal mission finish after two meals, while
            // the snowball mission keeps its goal of 100, as the rows below show.
            Files.writeString(config, Files.readString(config).replace("goal: 50", "goal: 2"));
            s.run("winter reload");
            // Contributions count only in winter; a fixed world season keeps this off the real date.
            s.run("winter season world world season winter");
            s.run("@Alex throw Bob");
            Player bob = s.player("Bob");
            // Only the messages Bob gets after this count are compared, so the messages from the
            // snowball hit are left out.
            int before = bob.received().size();
            // Three meals against a goal of 2: the second meal finishes the mission, and the third
            // neither announces it again nor lifts the count above 2/2.
            for (String meal : List.of("MUSHROOM_STEW", "RABBIT_STEW", "BEETROOT_SOUP")) s.run("@Alex eat " + meal);
            assertEquals(List.of("Community mission finished: Warm supper! Everyone gets a reward: /winter claim"),
                    bob.received().subList(before, bob.received().size()));
            String rows = s.say("@Alex winter missions");
            assertTrue(rows.contains("Snowball festival: 1/100") && rows.contains("Warm supper: 2/2"), rows);
            // Bob never ate, yet a gift waits for him, because the reward goes to everyone.
            assertEquals("Gifts waiting for you: 1. Use /winter claim.", s.say("@Bob winter claims"));
            assertEquals("Your gifts are in your inventory.", s.say("@Bob winter claim"));
            assertTrue(bob.getInventory().contains(Material.GOLDEN_CARROT, 4));
            // The single gift is gone after the first claim.
            assertEquals("There is no gift waiting for you.", s.say("@Bob winter claim"));
        }
    }

    @Test
    void goalsComeFromTheConfigOrTheThreeBuiltInsAndOneBadGoalRejectsThemAll() throws Exception {
        // An empty configuration still yields missions switched on and the three built-in goals in
        // this order.
        CommunityMissions.Settings builtIn = CommunityMissions.Settings.read(new YamlConfiguration());
        assertTrue(builtIn.enabled());
        assertEquals(List.of("snowball_festival", "warm_supper", "advent_together"),
                builtIn.goals().stream().map(Definition::id).toList());
        CommunityMissions.Settings read = CommunityMissions.Settings.read(
                yaml("enabled: false\n  goals:\n    lamp-night: {objective: advent_door}"));
        assertFalse(read.enabled());
        // Fields left out are filled in: goal 100, reward COOKIE, amount 1.
        assertEquals(List.of(new Definition("lamp-night", Objective.ADVENT_DOOR, 100, "COOKIE", 1)), read.goals());
        StringBuilder seventeen = new StringBuilder("goals:");
        for (int i = 0; i < 17; i++) seventeen.append("\n    g").append(i).append(": {objective: hot_meal}");
        // Each of these must throw: a goal that is not a map, an unknown objective, an unknown
        // material, WATER, an amount of 17, goals of 0 and 1000001, an id with a capital letter,
        // and seventeen goals. The YAML text becomes the failure message.
        for (String bad : List.of("goals:\n    x: 1", "goals:\n    x: {objective: sledding}",
                "goals:\n    x: {objective: hot_meal, reward: NOTHING}", "goals:\n    x: {objective: hot_meal, reward: WATER}",
                "goals:\n    x: {objective: hot_meal, reward: SNOWBALL, amount: 17}",
                "goals:\n    x: {objective: hot_meal, goal: 0}", "goals:\n    x: {objective: hot_meal, goal: 1000001}",
                "goals:\n    Big: {objective: hot_meal}", seventeen.toString()))
            assertThrows(IllegalArgumentException.class, () -> CommunityMissions.Settings.read(yaml(bad)), bad);
    }

    private static YamlConfiguration yaml(String missions) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // The first line of missions gets its indent from the prefix, so any later lines must
        // bring their own two extra spaces.
        config.loadFromString("community-missions:\n  " + missions + "\n");
        return config;
    }
}
