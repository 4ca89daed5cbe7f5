/*
 * The advent calendar through the plug-in: a door opened in Core's panel and in the chest shown
 * when Core refuses the panel, credited, stored and counted for the mission; the join reminder
 * with its open and mute buttons.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core.panel.PanelSpec;
import at.brirotor.winter.season.AdventCalendar;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.PlainText;

class CalendarMenuTest {

    @Test
    void aDoorOpensInThePanelAndInTheChestFallbackAndTheJoinReminderOpensAndMutes(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter season world world season winter");
            // Doors follow the real date in the configured zone (a manual date never opens one), so
            // this checks December's opening or the locked doors of any other month, whichever it is.
            LocalDate today = s.winter().calendarMenu().today();
            boolean december = today.getMonthValue() == 12;
            Player alex = s.player("Alex");
            Player bob = s.player("Bob");
            s.run("@Alex winter calendar");
            s.run("@Alex click " + slot(alex, "Open"));
            var core = CoreApi.api().orElseThrow();
            core.gui().panels().of(s.bootstrap()).register(CalendarPanel.NAME, PanelSpec.builder("").build());
            s.run("@Bob winter calendar");
            String reply = s.say("@Bob click " + AdventCalendar.layout()[0]);
            assertTrue(reply.startsWith(december ? "Door 1: 6 x" : "Door 1 opens on " + today.getYear() + "-12-01"), reply);
            for (Player player : List.of(alex, bob))
                assertEquals(december ? Set.of(1) : Set.of(),
                        s.winter().calendarStore().opened(player.getUniqueId(), today.getYear()));
            assertTrue(s.say("@Alex winter missions").contains("Advent together: " + (december ? 2 : 0) + "/24"));

            Player carl = s.player("Carl");
            s.tick(60);
            Matcher buttons = Pattern.compile("/corebutton (\\w+)").matcher(String.join("\n", carl.received()));
            assertEquals(december, buttons.find());
            if (!december) return;
            s.run("@Carl corebutton " + buttons.group(1));
            assertEquals(49, slot(carl, "Today is " + today));
            buttons.find();
            s.run("@Carl corebutton " + buttons.group(1));
            assertEquals(today.getYear(), core.settings().prefs().number(s.bootstrap(), carl, "calendar-muted-year", 0), 0);
        }
    }

    /** The first slot of the player's open chest whose item is named text, -1 if none. */
    private static int slot(Player player, String text) {
        Inventory top = player.getOpenInventory().getTopInventory();
        return IntStream.range(0, top.getSize()).filter(i -> top.getItem(i) != null && top.getItem(i).hasItemMeta()
                && text.equals(PlainText.of(top.getItem(i).getItemMeta().displayName()))).findFirst().orElse(-1);
    }
}
