/*
 * The snowball fight through the plug-in on the stand-in server: hits and their saving, the stats
 * and invite mute, duels from invite to win, how duels end or are refused, and the rankings.
 * The world's own season is fixed to winter, so the fight runs on any real date with scores stored.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CorePlugin;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnowballFightTest {

    /**
     * The world's season is fixed to winter by command, and the four named players are joined
     * before any test sends commands for them.
     */
    private static TestServer winter(Path dir) {
        TestServer s = TestServer.full(dir);
        s.run("winter season world world season winter");
        for (String name : new String[] {"Alex", "Bob", "Carl", "Dan"}) s.player(name);
        return s;
    }

    /** Uses the last Accept button the player was sent. */
    private static String accept(TestServer s, String name) {
        // Every received line is scanned and the last match wins. If no button was sent, id stays
        // null and that text is sent as the button id.
        String id = null;
        for (String line : s.player(name).received()) {
            Matcher m = Pattern.compile("\\[Accept] \\[/corebutton (\\w+)]").matcher(line);
            if (m.find()) id = m.group(1);
        }
        return s.say("@" + name + " corebutton " + id);
    }

    @Test
    void aHitCountsForTheThrowerChillsTheTargetAndIsSavedOnTheTimerAndAtStop(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("plugins/WinterIsComing/snowball.json");
        try (TestServer s = winter(dir)) {
            // Alex hits Bob with a snowball; the thrower is told the season count and the target
            // is chilled.
            assertTrue(s.say("@Alex throw Bob").contains("Your hits this season: 1"));
            assertTrue(s.say("@Bob winter warmth").contains("Cold 5%"));
            // A hit is not written at once; the file appears only after the 600-tick timer below.
            assertFalse(Files.exists(file));
            s.tick(600);
            // The file is pretty-printed, so the test matches the name and hits keys on
            // consecutive indented lines.
            assertTrue(Files.readString(file).contains("\"name\": \"Alex\",\n        \"hits\": 1"));
            // This hit falls after the timer save, so it reaches the file only when the server
            // stops at the end of the try block, as checked below.
            s.run("@Bob throw Alex");
        }
        assertTrue(Files.readString(file).contains("\"name\": \"Bob\",\n        \"hits\": 1"));
    }

    @Test
    void snowballShowsOwnScoreAndTheTopFiveAndInvitesMuteAndUnmute(@TempDir Path dir) {
        try (TestServer s = winter(dir)) {
            // Six players each hit Zed once, so all six are tied at one hit.
            for (String name : new String[] {"Ann", "Ben", "Cid", "Dan", "Eve", "Fay"}) s.run("@" + name + " throw Zed");
            String stats = s.say("@Fay winter snowball");
            // Fay, sixth in the tie, sees her own rank #6 and the top five starting with Ann, but
            // no sixth line.
            assertTrue(stats.contains("1 hits, 0 duel wins, rank #6") && stats.contains("1. Ann: 1 hits, 0 wins")
                    && stats.contains("5. Eve") && !stats.contains("6. "), stats);
            // The same command toggles the mute: a muted player refuses duel invites, and unmuting
            // lets the challenge through.
            assertTrue(s.say("@Zed winter snowball invites").contains("muted"));
            assertTrue(s.say("@Ann winter duel Zed").contains("cannot be invited"));
            assertTrue(s.say("@Zed winter snowball invites").contains("on again"));
            assertTrue(s.say("@Ann winter duel Zed").contains("Challenge sent to Zed"));
        }
    }

    @Test
    void aDuelStartsOnAcceptGivesSnowballsScoresAndCountsTheWinAfterASurrender(@TempDir Path dir) {
        try (TestServer s = winter(dir)) {
            s.run("@Alex winter duel Bob");
            // Bob accepts, which starts the duel and gives Alex 16 snowballs.
            assertTrue(accept(s, "Bob").contains("Duel against Alex: first to 10 hits"));
            assertTrue(s.player("Alex").getInventory().contains(Material.SNOWBALL, 16));
            assertTrue(s.say("@Alex throw Bob").contains("1:0 against Bob"));
            assertTrue(s.say("@Alex winter snowball").contains("Duel against Bob: 1:0"));
            assertTrue(s.say("@Alex winter surrender").contains("You surrendered to Bob"));
            // Bob won through the surrender without a hit. Alex's one duel hit still counts as a
            // season hit and ranks him above Bob.
            assertTrue(s.say("@Bob winter snowball").contains("0 hits, 1 duel wins, rank #2"));
            assertTrue(s.say("@Alex winter surrender").contains("not in a duel"));
        }
    }

    @Test
    void duelsEndAtTheGoalOnQuitOrAWorldChangeAndRefuseSelfAbsentBusyAndFullInventories(@TempDir Path dir) throws Exception {
        try (TestServer s = winter(dir)) {
            assertTrue(s.say("@Alex winter duel Alex").contains("cannot duel yourself"));
            assertTrue(s.say("@Alex winter duel Nobody").contains("not online"));
            // All 36 main inventory slots are filled, so accepting is refused until a slot is
            // free.
            for (int i = 0; i < 36; i++) s.player("Bob").getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
            s.run("@Alex winter duel Bob");
            assertTrue(accept(s, "Bob").contains("Free 1 inventory slot(s)"));
            s.player("Bob").getInventory().clear();
            // After clearing, the last Accept button Bob got is used again and the duel starts.
            accept(s, "Bob");
            assertTrue(s.say("@Bob winter duel Carl").contains("already in a duel"));
            // Alex quitting ends the duel for Bob, and Carl changing world below cancels the next
            // one.
            s.run("@Alex quit");
            assertTrue(s.player("Bob").received().contains("Alex left the duel."));
            s.run("@Bob winter duel Carl");
            accept(s, "Carl");
            s.player("Carl").teleport(s.server.createWorld("other").getSpawnLocation());
            assertTrue(s.player("Bob").received().contains("Your snowball duel was cancelled."));
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            // The goal is lowered in the file on disk and loaded with reload, so a single hit wins
            // the next duel.
            Files.writeString(config, Files.readString(config).replace("duel-hits: 10", "duel-hits: 1"));
            s.run("winter reload");
            s.run("@Bob winter duel Dan");
            accept(s, "Dan");
            assertTrue(s.say("@Bob throw Dan").contains("You won the duel against Dan (1:0)!"));
            // Bob now has one hit, from the duel against Dan, and two wins across the three duels
            // he took part in.
            assertTrue(s.say("@Bob winter snowball").contains("1 hits, 2 duel wins"));
        }
    }

    @Test
    void rankingsAnswerWithTheCurrentScores(@TempDir Path dir) {
        try (TestServer s = winter(dir)) {
            // The rankings are read through Core's placeholder service, which fills in all the
            // tokens of a text for a given player.
            var placeholders = ((CorePlugin) s.server.getPluginManager().getPlugin("brirotor_core")).services().placeholders();
            String text = "%ranking_winter_snowball_hits_label% %ranking_winter_snowball_hits_1_name% "
                    + "%ranking_winter_snowball_hits_1_value% [%ranking_winter_snowball_wins_1_name%] %winter_snowball_rank%";
            // With no hits yet, the label shows, the name, value and wins slots are empty, and the
            // rank is 0.
            assertEquals("Snowball hits   [] 0", placeholders.apply(s.player("Bob"), null, text));
            s.run("@Alex throw Bob");
            s.run("@Bob throw Alex");
            s.run("@Carl throw Bob");
            // Alex, Bob and Carl each have one hit. Alex leads the hits list, Carl is ranked
            // third, and no one has a win.
            assertEquals("Snowball hits Alex 1 [] 3", placeholders.apply(s.player("Carl"), null, text));
        }
    }
}
