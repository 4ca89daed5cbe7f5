/*
 * SnowballDuels' rules on given times: the hit cooldown per direction, challenges and their
 * answers, every way a duel ends with its winner, and the settings' ranges.
 */
package at.brirotor.winter.fun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.brirotor.winter.fun.SnowballDuels.Challenge;
import at.brirotor.winter.fun.SnowballDuels.End;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SnowballDuelsTest {
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
    private final SnowballDuels duels = new SnowballDuels();

    @Test
    void hitsCountOncePerSecondForEachDirectionOfAPair() {
        // A player hitting himself never counts.
        assertFalse(duels.countHit(a, a, 0));
        assertTrue(duels.countHit(a, b, 1000));
        // Only 999 ms after the counted hit at 1000, so a→b is still cooling down; at 2000,
        // exactly 1000 ms later, it counts again.
        assertFalse(duels.countHit(a, b, 1999));
        // b→a has its own cooldown, and a→c has a separate one, so neither is blocked by a→b at
        // 1000.
        assertTrue(duels.countHit(b, a, 1500));
        assertTrue(duels.countHit(a, c, 1500));
        assertTrue(duels.countHit(a, b, 2000));
    }

    @Test
    void challengesWaitForTheAnswerAndStartOnlyWhileLive() {
        // Challenging oneself is refused with SELF before anything is stored.
        assertEquals(Challenge.SELF, duels.challenge(a, a, 0, 10, 60_000));
        assertEquals(Challenge.SENT, duels.challenge(a, b, 0, 10, 60_000));
        // Repeating a live challenge to the same target answers PENDING instead of sending it
        // again.
        assertEquals(Challenge.PENDING, duels.challenge(a, b, 30_000, 10, 60_000));
        assertTrue(duels.current(a, b, 60_000, 59_999) && !duels.current(a, b, 59_000, 0));
        duels.decline(a, b, 59_000);
        // After b declines, a is still reported as waiting on b at 59_999 but no longer at 60_000.
        assertTrue(duels.waiting(a, b, 59_999));
        assertFalse(duels.waiting(a, b, 60_000));
        // At 60_000 a's challenge is no longer live, so b's challenge to a is a new one (SENT) and
        // does not start a duel.
        assertEquals(Challenge.SENT, duels.challenge(b, a, 60_000, 10, 60_000));
        duels.decline(b, a, 120_000);
        assertEquals(Challenge.SENT, duels.challenge(a, b, 60_000, 10, 60_000));
        // b challenging a while a's challenge from 60_000 is live accepts it: the duel starts and
        // the original challenger a is first().
        assertEquals(Challenge.STARTED, duels.challenge(b, a, 61_000, 10, 60_000));
        assertEquals(a, duels.duelOf(b).orElseThrow().first());
        // Anyone in a running duel can neither be challenged nor challenge someone else.
        assertEquals(Challenge.BUSY, duels.challenge(c, a, 61_000, 10, 60_000));
        assertEquals(Challenge.BUSY, duels.challenge(b, c, 61_000, 10, 60_000));
    }

    /**
     * clear resets earlier duels; two mutual challenges at time 0 start a duel with the given hit
     * goal that runs out at 10_000.
     */
    private SnowballDuels.Duel start(int goal) {
        duels.clear();
        duels.challenge(a, b, 0, goal, 10_000);
        duels.challenge(b, a, 0, goal, 10_000);
        return duels.duelOf(a).orElseThrow();
    }

    @Test
    void duelsEndAtTheGoalAtTheirTimeOnLeavingAndOnSurrender() {
        SnowballDuels.Duel duel = start(2);
        assertTrue(duels.hitInDuel(a, c).isEmpty());
        duels.hitInDuel(a, b);
        // With a goal of 2, b's first hit leaves the duel running (no end yet); the second hit
        // ends it as HITS, and both players are freed.
        assertNull(duels.hitInDuel(b, a).orElseThrow().end());
        assertEquals(End.HITS, duels.hitInDuel(b, a).orElseThrow().end());
        assertEquals(b, duel.winner());
        assertTrue(duels.duelOf(a).isEmpty() && duels.duelOf(b).isEmpty());

        duel = start(5);
        duels.hitInDuel(a, b);
        assertTrue(duels.expire(9_999).isEmpty());
        // The duel runs out at exactly 10_000, not at 9_999; a wins on time with one hit to none.
        assertEquals(duel, duels.expire(10_000).getFirst());
        assertEquals(End.TIME, duel.end());
        assertEquals(a, duel.winner());

        duel = start(5);
        duels.hitInDuel(b, a);
        // Leaving forfeits even for the player who leads: b had the only hit, yet a wins.
        assertEquals(End.FORFEIT, duels.leave(b).orElseThrow().end());
        assertEquals(a, duel.winner());

        duel = start(5);
        duels.hitInDuel(a, b);
        // Surrendering before time gives the win to the opponent; at 10_000 the duel has already
        // run out, so it ends as TIME and the leader a wins although he surrendered.
        assertEquals(b, duels.surrender(a, 9_999).orElseThrow().winner());
        duel = start(5);
        duels.hitInDuel(a, b);
        assertEquals(End.TIME, duels.surrender(a, 10_000).orElseThrow().end());
        assertEquals(a, duel.winner());
        assertTrue(duels.surrender(a, 0).isEmpty());

        duel = start(5);
        // A duel that runs out with no hits on either side ends with no winner.
        assertNull(duels.expire(10_000).getFirst().winner());
    }

    @Test
    void settingsReadTheirRangesAndTheChillSwitch() {
        YamlConfiguration config = new YamlConfiguration();
        // An empty config reads exactly the shipped defaults.
        assertEquals(SnowballDuels.Settings.DEFAULTS, SnowballDuels.Settings.read(config));
        config.set("snowball-fight.hit-chill.enabled", false);
        config.set("snowball-fight.duel-hits", 1);
        // With hit-chill switched off, the chill reads as 0 even though no chill value is set, and
        // duel-hits 1 is accepted as its lower end.
        assertEquals(new SnowballDuels.Settings(true, 0, 1, 120, 16), SnowballDuels.Settings.read(config));
        // The chill range is still checked while hit-chill stays disabled.
        config.set("snowball-fight.chill", 1.5);
        assertThrows(IllegalArgumentException.class, () -> SnowballDuels.Settings.read(config));
        config.set("snowball-fight.chill", 0.1);
        config.set("snowball-fight.duel-seconds", 10);
        // The message names the full key and the inclusive range.
        assertEquals("snowball-fight.duel-seconds must be 15..1800",
                assertThrows(IllegalArgumentException.class, () -> SnowballDuels.Settings.read(config)).getMessage());
    }
}
