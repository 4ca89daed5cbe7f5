/*
 * Gifts: /winter claim delivers what the pouch holds (full inventory, gift, nothing), /winter
 * claims counts it, a holiday visit credits the real day's gift; and the New Year rules the real
 * clock drives: the countdown's last ten December seconds and one celebration per year.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GiftsAndNewYearTest {

    @Test
    void claimDeliversThePouchAndAHolidayVisitCreditsTheRealDaysGift(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            Player alex = s.player("Alex");
            // The gift is put straight into the pouch under the source "test", without any holiday
            // or mission.
            s.winter().gifts().credit(alex.getUniqueId(), "test", new ItemStack[]{new ItemStack(Material.EMERALD, 2)});
            assertEquals("Gifts waiting for you: 1. Use /winter claim.", s.say("@Alex winter claims"));
            // Filling all 36 main slots with full stacks leaves no room, so the claim is refused
            // and the gift stays for the next claim.
            for (int i = 0; i < 36; i++) alex.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
            assertEquals("Your inventory is full. Make room and claim again.", s.say("@Alex winter claim"));
            alex.getInventory().clear();
            assertEquals("Your gifts are in your inventory.", s.say("@Alex winter claim"));
            assertTrue(alex.getInventory().contains(Material.EMERALD, 2));
            assertEquals("There is no gift waiting for you.", s.say("@Alex winter claim"));
            // From the console the command only answers that claiming is done by players.
            assertEquals("Gifts are claimed by players with /winter claim.", s.say("winter claims"));

            Player bob = s.player("Bob");
            s.tick(60);
            // The reminder follows the real date. It must come, after Bob has been online for 60
            // ticks, exactly when the current holiday is neither NONE nor NEW_YEAR.
            assertEquals(!List.of("NONE", "NEW_YEAR").contains(s.winter().holiday()),
                    bob.received().contains("A holiday gift is waiting for you: /winter claim"));
        }
    }

    @Test
    void theCountdownShowsInDecembersLastTenSecondsAndEachYearIsCelebratedOnce(@TempDir Path dir) {
        // countdownShown takes the seconds left and a month. It holds for 10 down to 1 in December
        // with the flag true, but not at 0 or 11, not in January, and not with the flag false.
        assertTrue(WinterPlugin.countdownShown(10, 12, true) && WinterPlugin.countdownShown(1, 12, true));
        assertFalse(WinterPlugin.countdownShown(0, 12, true) || WinterPlugin.countdownShown(11, 12, true));
        assertFalse(WinterPlugin.countdownShown(5, 1, true) || WinterPlugin.countdownShown(5, 12, false));
        try (TestServer s = TestServer.full(dir)) {
            // celebrate answers true only the first time it is called for a year.
            assertTrue(s.winter().state().celebrate(2031));
            assertFalse(s.winter().state().celebrate(2031));
        }
        // A new server on the same folder still refuses 2031, so the celebrated year outlasts a
        // restart, while 2032 counts as new.
        try (TestServer s = TestServer.full(dir)) {
            assertFalse(s.winter().state().celebrate(2031));
            assertTrue(s.winter().state().celebrate(2032));
        }
    }
}
