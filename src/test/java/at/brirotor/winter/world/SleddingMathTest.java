/*
 * SleddingMath: the boost grows with the multiplier, adds a push downhill, stops at the maximum,
 * never slows a boat down and leaves a nearly resting boat alone.
 */
package at.brirotor.winter.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SleddingMathTest {
    @Test
    void boostsWithinTheMaximumAndNeverSlowsDown() {
        assertEquals(0.5, SleddingMath.speed(0.5, 1.0, false, 2.0), 1e-12);
        assertEquals(0.54, SleddingMath.speed(0.5, 2.0, false, 2.0), 1e-12);
        assertEquals(0.575, SleddingMath.speed(0.5, 2.0, true, 2.0), 1e-12);
        assertEquals(0.55, SleddingMath.speed(0.5, 2.0, true, 0.55), 1e-12);
        assertEquals(0.9, SleddingMath.speed(0.9, 4.0, true, 0.7), 1e-12);
        assertEquals(0.019, SleddingMath.speed(0.019, 4.0, true, 2.0), 1e-12);
    }
}
