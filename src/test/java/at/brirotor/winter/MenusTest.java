/*
 * Menus, panels and Core registrations, clicked through as players do on the stand-in server, and
 * the upkeep at start (language placeholders, missing switches).
 */
package at.brirotor.winter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import Brirotor.brirotor_core.CorePlugin;
import Brirotor.brirotor_core.CoreServices;
import Brirotor.brirotor_core.panel.PanelSpec;
import Brirotor.brirotor_core.region.Region;
import Brirotor.brirotor_core.region.RegionShape;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.PlainText;

/**
 * The helpers turn the open chest into plain text and click slots by their labels, so each test
 * reads like a player's steps. Chat input is typed with "chat", and chat buttons are pressed by
 * their ids.
 */
class MenusTest {

    /**
     * Core's services are reached through its plugin instance, looked up by the name
     * brirotor_core.
     */
    static CoreServices core(TestServer s) {
        return ((CorePlugin) s.server.getPluginManager().getPlugin("brirotor_core")).services();
    }

    /** The open chest: its title, then "slot name" per named slot. */
    static String chest(Player p) {
        var view = p.getOpenInventory();
        // The title comes first; each named item then adds a line "slot name", and items without a
        // display name are left out. click, shows and setting all parse this format.
        StringBuilder out = new StringBuilder(PlainText.of(view.title()));
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (item != null && item.getItemMeta().hasDisplayName())
                out.append('\n').append(i).append(' ').append(PlainText.of(item.getItemMeta().displayName()));
        }
        return out.toString();
    }

    /** Clicks the first slot named label, "label: ..." or "label (...)"; returns what the player got. */
    static String click(TestServer s, String name, String label, String how) {
        for (String line : chest(s.player(name)).split("\n")) {
            String[] slot = line.split(" ", 2);
            // A slot matches when its name is the label, starts with the label and a colon, or
            // starts with the label and " (". So label Speed matches "Speed", "Speed: 20" and
            // "Speed (9)" but not "Speedy"; appending ":" to the name lets an exact name pass the
            // colon test.
            if (slot.length == 2 && slot[0].matches("\\d+")
                    && ((slot[1] + ":").startsWith(label + ":") || slot[1].startsWith(label + " ("))) {
                List<String> got = s.player(name).received();
                // Messages received earlier are skipped. Only what arrives after the click, plus
                // one tick, is returned.
                int before = got.size();
                s.run("@" + name + " click " + slot[0] + how);
                s.tick(1);
                return String.join("\n", got.subList(before, got.size()));
            }
        }
        // fail throws, and its generic return type lets it stand as the String result.
        return fail("no " + label + " in " + chest(s.player(name)));
    }

    /** Alex clicks. */
    static String click(TestServer s, String label) {
        return click(s, "Alex", label, "");
    }

    /** Alex's open chest starts so. */
    static void shows(TestServer s, String start) {
        assertTrue(chest(s.player("Alex")).startsWith(start), chest(s.player("Alex")));
    }

    /** Alex uses the last chat button with this label he got. */
    static String button(TestServer s, String label) {
        List<String> got = s.player("Alex").received();
        // Chat buttons arrive as "[label] [/corebutton id]", and the id is the argument corebutton
        // needs.
        Pattern id = Pattern.compile("\\[" + Pattern.quote(label) + "\\] \\[/corebutton (\\w+)\\]");
        // Searching from the newest message uses the latest prompt's button, not an older one with
        // the same label.
        for (int i = got.size() - 1; i >= 0; i--) {
            Matcher m = id.matcher(got.get(i));
            if (m.find()) return s.say("@Alex corebutton " + m.group(1));
        }
        return fail("no button " + label);
    }

    @Test
    void playerPanelButtonsDoWhatTheirCommandsDo(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            // Bob runs a command first so that he is on the server when Alex picks an opponent.
            s.run("@Bob winter status");
            s.run("@Alex winter");
            // Each panel button is checked against the reply its command gives, and the button's
            // label then follows the new state.
            assertTrue(click(s, "Snowfall: on").contains("Snowfall around you is off."));
            assertTrue(chest(s.player("Alex")).contains("Snowfall: off"));
            assertTrue(click(s, "Build mode: off").contains("Build mode on"));
            assertTrue(click(s, "Community missions").contains("Rewards of finished missions"));
            s.run("@Alex winter");
            click(s, "Snowball duel");
            click(s, "Bob");
            assertTrue(click(s, "Confirm").contains("Challenge sent to Bob"));
            // Bob accepts with the command, so Alex's menu now offers a surrender.
            s.run("@Bob winter duel Alex");
            s.run("@Alex winter");
            click(s, "Surrender");
            assertTrue(click(s, "Yes").contains("You surrendered to Bob."));
        }
    }

    /** Core shows no panel of that name (a build without panels): the menu falls back to its chest. */
    static void noPanel(TestServer s, String name) {
        core(s).gui().panels().of(s.bootstrap()).register(name, PanelSpec.builder(name).build());
    }

    @Test
    void playerChestWhenCoreShowsNoPanel(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            s.run("@Bob winter status");
            // With the panel refused, the menu opens as a 27-slot chest in which the snowfall
            // switch sits in slot 12.
            noPanel(s, "winter");
            s.run("@Alex winter");
            assertEquals(27, s.player("Alex").getOpenInventory().getTopInventory().getSize());
            assertTrue(click(s, "Snowfall: on").contains("Snowfall around you is off."));
            assertTrue(chest(s.player("Alex")).contains("12 Snowfall: off"));
            click(s, "Snowball duel");
            click(s, "Bob");
            assertTrue(click(s, "Confirm").contains("Challenge sent to Bob"));
            // After the duel is confirmed, the chest shows the main menu again.
            shows(s, "Winter\n");
        }
    }

    @Test
    void adminPanelDateToolsThawSpeedAndLinks(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            s.run("@Alex op");
            s.run("@Alex winter admin");
            // The date is typed into chat after the click and only takes effect on Apply.
            click(s, "Date (YYYY-MM-DD)");
            s.run("@Alex chat 2026-12-24");
            assertTrue(click(s, "Apply").contains("Winter date updated."));
            assertTrue(s.say("winter").contains("2026-12-24"));
            click(s, "Thaw");
            click(s, "Yes");
            assertTrue(s.say("winter").contains("mode THAW"), s.say("winter"));
            // Following the calendar again is also reported as a date update.
            assertTrue(click(s, "Follow the calendar").contains("Winter date updated."));
            click(s, "Speed");
            // The new speed is written into config.yml, not just held in memory.
            assertTrue(click(s, "Changes per cycle").contains("Speed set to 20 changes per cycle."));
            assertTrue(Files.readString(dir.resolve("plugins/WinterIsComing/config.yml"))
                    .contains("changes-per-cycle: 20"));
        }
    }

    @Test
    void adminChestWhenCoreShowsNoPanel(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            s.run("@Alex op");
            noPanel(s, "winter-admin");
            s.run("@Alex winter admin");
            assertEquals(27, s.player("Alex").getOpenInventory().getTopInventory().getSize());
            // In the fallback chest this jump sets the date to 2026-12-21.
            click(s, "Jump to full winter");
            assertTrue(s.say("winter").contains("2026-12-21"));
            // Here the typed date applies at once, with no Apply step, and the admin chest comes
            // back.
            click(s, "Set the date");
            s.run("@Alex chat 2026-12-24");
            assertTrue(s.say("winter").contains("2026-12-24"));
            shows(s, "Winter admin");
            click(s, "Speed");
            s.run("@Alex chat 100");
            // The chat value is confirmed with the chat button Apply rather than with a chest
            // slot.
            assertTrue(button(s, "Apply").contains("Speed set to 100 changes per cycle."));
            click(s, "Snowflakes per second");
            s.run("@Alex chat 0");
            // Zero snowflakes per second switches snowfall off instead of keeping a rate of 0.
            assertTrue(button(s, "Apply").contains("Snowfall switched off."));
            String config = Files.readString(dir.resolve("plugins/WinterIsComing/config.yml"));
            assertTrue(config.contains("changes-per-cycle: 100"));
            assertTrue(config.contains("columns-per-cycle: 600"));
            // (?s) lets .* cross lines. The match needs a top-level "snowfall:" line followed by
            // its "enabled: false" line.
            assertTrue(config.matches("(?s).*\nsnowfall:\n  enabled: false.*"), config);
        }
    }

    @Test
    void seasonScreensEditAWorldsRulesAndGoBack(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            s.run("@Alex winter admin");
            click(s, "Places");
            click(s, "Seasons per world");
            click(s, "world");
            // The world shows the inherited value 1 until it gets a value of its own.
            assertTrue(chest(s.player("Alex")).contains("Cold strength: 1 (inherited)"));
            assertTrue(click(s, "Cold strength").contains("Cold strength = 0"));
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            // A plain click sets the world's own cold strength to 0, saved as 0.0; a shift click
            // then removes that override from the file again.
            assertTrue(Files.readString(config).contains("cold-strength: 0.0"));
            click(s, "Alex", "Cold strength", " shift");
            assertFalse(Files.readString(config).contains("cold-strength: 0.0"));
            click(s, "Back");
            shows(s, "Seasons per world");
        }
    }

    @Test
    void listsOfSpotsAndSledRunsPageAndShowTheLeaderboard(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            s.run("@Alex winter spot add s0 8");
            // Only the first spot needs a Yes; all 19 end up listed, as the second page shows.
            click(s, "Yes");
            for (int i = 1; i < 19; i++) s.run("@Alex winter spot add s" + i + " 8");
            s.run("@Alex winter admin");
            click(s, "Season spots");
            // Names sort as text: s0, s1, s10 to s18, then s2 to s8. That fills the first page
            // with 18, so s9 comes alone on the second.
            shows(s, "Season spots (1/2)\n0 s0 (");
            click(s, "Next page");
            shows(s, "Season spots (2/2)\n0 s9 (");
            click(s, "s9");
            shows(s, "Seasons: spot s9");
            s.run("@Alex winter sled create hill");
            s.run("@Alex tp 10 65 10");
            s.run("@Alex winter sled finish hill");
            // A time is recorded straight into the run store for Bob, with no sled ride.
            s.winter().runs().record("hill", s.player("Bob").getUniqueId(), "Bob", 12_345);
            s.run("@Alex winter sled list");
            click(s, "hill");
            // Clicking a run opens its leaderboard, with Bob in first place.
            shows(s, "Best times on hill\n0 1. Bob");
            click(s, "Back");
            shows(s, "Sled runs (1/1)");
        }
    }

    @Test
    void blizzardZoneEditorPagesEditsAndRemoves(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            for (int i = 0; i < 19; i++) s.run("@Alex winter blizzard add z" + i + " 8");
            s.run("@Alex winter admin");
            click(s, "Places");
            click(s, "Blizzard zones");
            // z0 to z18 sort as text like the spots, so z9 is on page two.
            shows(s, "Blizzard zones (1/2)\n0 z0 (");
            click(s, "Next page");
            click(s, "z9");
            assertTrue(click(s, "Snowflakes").contains("z9: Snowflakes = 300"));
            assertTrue(click(s, "Light").contains("z9 is now Light."));
            shows(s, "Blizzard zone z9");
            click(s, "Remove this zone");
            // The removal needs a Yes, and afterwards the list no longer has z9.
            assertTrue(click(s, "Yes").contains("z9"));
            assertFalse(s.say("@Alex winter blizzard list").contains("z9 ("));
        }
    }

    @Test
    void hubHomeListsTheMenuAndTutorialAndTheWinterTabOpensTheMenu(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            noPanel(s, "winter");
            s.run("@Alex winter");
            click(s, "Main menu");
            Player alex = s.player("Alex");
            // The hub opens on its Menus tab, marked with ▶; Winter is the second tab.
            shows(s, "Hub\n0 ▶ Menus\n1 Winter\n");
            // Without multiline mode, $ is the end of the text, so this finds the Winter entry on
            // the last line, which is Core's entry for this menu.
            Matcher entry = Pattern.compile("\n(\\d+) Winter$").matcher(chest(alex));
            assertTrue(entry.find(), "Core's menu entry");
            s.run("@Alex click " + entry.group(1));
            shows(s, "Winter\n");
            core(s).gui().hub().open(alex, null);
            // The tutorial entry opens pages whose text includes "Stay warm".
            assertTrue(click(s, "Winter is coming").contains("Stay warm"), "the tutorial's pages");
            core(s).gui().hub().open(alex, null);
            click(s, "Winter");
            // Clicking the Winter tab moves the marker. The next click on Winter then skips "▶
            // Winter" in slot 1, which does not start with the label, and opens slot 9.
            shows(s, "Hub\n0 Menus\n1 ▶ Winter\n9 Winter");
            click(s, "Winter");
            shows(s, "Winter\n");
        }
    }

    @Test
    void snowballDuelEntryInCoresPlayerMenuChallengesAndAccepts(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            Player alex = s.player("Alex"), bob = s.player("Bob");
            // Interacting with Bob opens Core's player menu titled with his name, and the
            // plug-in's duel entry is in it.
            alex.interact(bob, true);
            s.tick(1);
            shows(s, "Bob\n0 Duel Bob");
            click(s, "Duel Bob");
            assertTrue(String.join("\n", bob.received()).contains("Alex challenges you to a snowball duel"));
            bob.interact(alex, true);
            s.tick(1);
            // Bob finds an accept entry for Alex in his own player menu, and accepting starts the
            // duel.
            assertTrue(click(s, "Bob", "Accept the duel of Alex", "").contains("Duel against Alex"));
        }
    }

    /** Pages on through the config editor until an entry with this label shows, then clicks it. */
    static String setting(TestServer s, String label) {
        // Each line must be exactly "slot label", unlike click's prefix match, and the added
        // newlines let the first and last lines match too. When no page has the label, click fails
        // on Next page and ends the loop.
        while (!("\n" + chest(s.player("Alex")) + "\n").matches("(?s).*\\n\\d+ " + Pattern.quote(label) + "\\n.*"))
            click(s, "Next page");
        return click(s, label);
    }

    @Test
    void configEditorShowsLabelsReloadsOrAsksForARestartAndTheTutorialFollowsItsSwitch(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("@Alex op");
            s.run("@Alex winter admin");
            click(s, "Settings");
            assertTrue(chest(s.player("Alex")).contains("\n0 Snow on leaves\n"));
            // The console list is read again later, so its last line shows the reload each change
            // triggers.
            List<String> console = s.server.getConsoleSender().received();
            assertTrue(setting(s, "Tutorial").contains("tutorial.enabled = false"));
            assertEquals("WinterIsComing reloaded.", console.getLast());
            // Switching the tutorial off reloads the plug-in and takes the tutorial menu out of
            // Core; switching it on puts the menu back.
            assertFalse(core(s).gui().menus().stream().anyMatch(m -> m.id().equals("tutorial")));
            assertTrue(setting(s, "Tutorial").contains("tutorial.enabled = true"));
            assertTrue(core(s).gui().menus().stream().anyMatch(m -> m.id().equals("tutorial")));
            int reloads = console.size();
            assertTrue(setting(s, "Hub mode").contains("Restart the server to apply hub-mode.enabled."));
            // The hub mode change only asks for a restart, so no reload line is added.
            assertEquals(reloads, console.size());
        }
    }

    @Test
    void areaFlagsAreRegisteredWithCoreAndARegionThatDeniesOneIsObeyed(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            var flags = core(s).area().flags().registered();
            assertEquals(6, flags.size());
            core(s).area().regions().sync(s.bootstrap(), "test", List.of(Region.of("test", "arena",
                    new RegionShape.Cylinder(s.world.getUID(), 0, 0, 10, -64, 320))
                    .withFlags(Map.of("winteriscoming:snowball-fight", false))));
            // The arena is a cylinder of radius 10 around x 0, z 0 with snowball fights denied.
            // The challenge is refused while Alex has not moved and Bob stands outside the arena.
            // Once Alex is at x 30, z 30, outside radius 10, the challenge goes through.
            s.run("@Bob tp 50 65 50");
            assertTrue(s.say("@Alex winter duel Bob").contains("Not allowed here: Snowball fight"));
            s.run("@Alex tp 30 65 30");
            assertTrue(s.say("@Alex winter duel Bob").contains("Challenge sent to Bob"));
        }
    }

    @Test
    void upkeepAtStartRewritesOldLangPlaceholdersAndAddsMissingSwitchesWithBackups(@TempDir Path dir) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/WinterIsComing/lang"));
        String lang = new String(getClass().getResourceAsStream("/lang/en.yml").readAllBytes(), UTF_8);
        // en.yml gets old <date> placeholders plus a line x with <player> and <days>, while de.yml
        // already uses the curly form.
        Files.writeString(data.resolve("en.yml"), lang.replace("{date}", "<date>") + "x: \"<player> <days>\"\n");
        Files.writeString(data.resolve("de.yml"), "x: \"{days}\"\n");
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
        // The config loses its tutorial section, so start has to add it back.
        String old = config.replace("tutorial:\n  enabled: true\n", "");
        Files.writeString(data.resolveSibling("config.yml"), old);
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-17");
            assertTrue(s.say("winter").contains("Winter on 2026-12-17:"));
            // Start turns <date> and <days> back into the curly form but leaves <player> as it is.
            assertEquals(lang + "x: \"<player> {days}\"\n", Files.readString(data.resolve("en.yml")));
            // The file as it was before the rewrite is kept as a backup.
            assertTrue(Files.readString(data.resolve("en.yml.bak-1.2")).contains("on <date>:"));
            assertFalse(Files.exists(data.resolve("de.yml.bak-1.2")), "an unchanged file keeps no backup");
            assertTrue(Files.readString(data.resolveSibling("config.yml")).contains("tutorial:\n  enabled: true"));
            try (var files = Files.list(data.getParent())) {
                // The config backup's name begins with config.yml.bak-, and it holds the file
                // exactly as it was before the switch was added.
                Path backup = files.filter(f -> f.getFileName().toString().startsWith("config.yml.bak-")).findFirst().orElseThrow();
                assertEquals(old, Files.readString(backup));
            }
        }
    }
}
