/*
 * The advent calendar's door rules: door states by date and catch-up, the waiting count, reward
 * cycling, reward parsing and validation, and the fixed door layout.
 */
package at.brirotor.winter.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.brirotor.winter.season.AdventCalendar.Door;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdventCalendarTest {

    @Test
    void doorsOpenOnTheirDecemberDayAndStayReadyOnlyWithCatchUp() {
        LocalDate dec10 = LocalDate.of(2026, 12, 10);
        // In state(day, date, opened, catchUp), an unopened door is locked before December and
        // again from January on, even with catch-up.
        assertEquals(Door.LOCKED, AdventCalendar.state(1, LocalDate.of(2026, 11, 30), false, true));
        assertEquals(Door.LOCKED, AdventCalendar.state(1, LocalDate.of(2027, 1, 1), false, true));
        // A door that has been opened reports OPENED in any month.
        assertEquals(Door.OPENED, AdventCalendar.state(5, LocalDate.of(2027, 1, 1), true, false));
        assertEquals(Door.LOCKED, AdventCalendar.state(11, dec10, false, true));
        // Today's door is READY without catch-up; an earlier unopened door is READY only with
        // catch-up and MISSED otherwise, and a later door stays LOCKED.
        assertEquals(Door.READY, AdventCalendar.state(10, dec10, false, false));
        assertEquals(Door.READY, AdventCalendar.state(5, dec10, false, true));
        assertEquals(Door.MISSED, AdventCalendar.state(5, dec10, false, false));
        assertEquals(Door.READY, AdventCalendar.state(24, LocalDate.of(2026, 12, 31), false, true));
        // On December 10 with catch-up, doors 1 to 10 are available and two of them are opened, so
        // 10 - 2 = 8 are waiting.
        assertEquals(8, AdventCalendar.waiting(dec10, Set.of(1, 2), true));
        assertEquals(0, AdventCalendar.waiting(dec10, Set.of(10), false));
        // On December 31 with catch-up and nothing opened, all 24 doors wait.
        assertEquals(24, AdventCalendar.waiting(LocalDate.of(2026, 12, 31), Set.of(), true));
    }

    @Test
    void rewardsParseValidateAndCycleByDay() {
        // parse trims, ignores case, splits on any run of spaces and uses an amount of 1 when none
        // is given.
        assertEquals(new AdventCalendar.Reward(Material.DIAMOND, 1), AdventCalendar.parse("  DIAMOND "));
        assertEquals(new AdventCalendar.Reward(Material.COOKIE, 6), AdventCalendar.parse("cookie   6"));
        // An empty line, a third token, an unknown material, a word as the amount and a zero
        // amount are each refused.
        for (String bad : List.of("", "COOKIE 6 7", "NOT_A_THING 1", "COOKIE six", "COOKIE 0"))
            assertThrows(IllegalArgumentException.class, () -> AdventCalendar.parse(bad), bad);
        List<AdventCalendar.Reward> five = List.of("STONE", "COOKIE", "APPLE", "DIRT", "BREAD").stream()
                .map(AdventCalendar::parse).toList();
        // Rewards cycle by day: day 7 gives index (7 - 1) % 5 = 1 (COOKIE) and day 5 gives index 4
        // (BREAD).
        assertEquals(five.get(1), AdventCalendar.rewardFor(7, five));
        assertEquals(five.get(4), AdventCalendar.rewardFor(5, five));

        // An empty config yields the shipped list of 24 rewards, one per door, with the last door
        // giving one diamond.
        AdventCalendar.Settings shipped = AdventCalendar.Settings.read(new YamlConfiguration());
        assertEquals(24, shipped.rewards().size());
        assertEquals(new AdventCalendar.Reward(Material.DIAMOND, 1), AdventCalendar.rewardFor(24, shipped.rewards()));
        for (String bad : List.of("WATER 1", "CAKE 2", "SNOWBALL 17")) {
            YamlConfiguration config = new YamlConfiguration();
            // A valid "COOKIE 6" placed first does not save the list: one bad entry makes
            // Settings.read throw.
            config.set("advent-calendar.rewards", List.of("COOKIE 6", bad));
            assertThrows(IllegalArgumentException.class, () -> AdventCalendar.Settings.read(config), bad);
        }
    }

    @Test
    void theLayoutPutsEachDoorOnItsOwnSlotAboveTheControlRowTheSameEveryTime() {
        int[] doors = AdventCalendar.layout();
        // Slots 0..44 cover the first five rows of nine, so 24 distinct slots in that range put
        // every door on its own slot.
        assertEquals(24, Arrays.stream(doors).distinct().filter(slot -> slot >= 0 && slot < 45).count());
        // A second call must produce the same array, so the layout is fixed rather than shuffled.
        assertEquals(Arrays.toString(doors), Arrays.toString(AdventCalendar.layout()));
    }
}
