/*
 * Checks GameEngine2's 8-bit fixed-point arithmetic, range and sign helpers, its per-language
 * number grouping, and Actor's hex direction tables, cell placement under level rotation and hit
 * testing, all against the running host started once for the class.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point helpers, number format and the hex cell geometry the board rests on. */
public class MathTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void fixedPointHelpersRound() {
        // 256 is 1.0: 1.5 times 2.0 gives 3.0, and 1.0 over 3.0 truncates 85.33 to 85; 1.5 rounds
        // up to 2, while one step below it rounds down.
        assertEquals(768, GameEngine2.mulFixed(384, 512));
        assertEquals(85, GameEngine2.divFixed(256, 768));
        assertEquals(2, GameEngine2.roundFixed(384));
        assertEquals(1, GameEngine2.roundFixed(383));
        assertTrue(GameEngine2.sameSign(0, 5) && !GameEngine2.sameSign(-1, 5));
        assertEquals(7, GameEngine2.randomInRange(7, 7));
        for (int i = 0; i < 100; i++) {
            int r = GameEngine.randomRange(6, 8);
            assertTrue(r >= 6 && r <= 8);
        }
    }

    @Test
    public void numbersGroupByTheLanguagesSeparator() {
        assertEquals("1,234,567", GameEngine2.formatNumber(1234567, 0));
        assertEquals("1,005", GameEngine2.formatNumber(1005, 0));
        assertEquals("999", GameEngine2.formatNumber(999, 0));
        // Language 2 groups with a space only from five digits up; an unknown language gets no
        // grouping.
        assertEquals("5000", GameEngine2.formatNumber(5000, 2));
        assertEquals("12 000", GameEngine2.formatNumber(12000, 2));
        assertEquals("1.000", GameEngine2.formatNumber(1000, 1));
        assertEquals("5000", GameEngine2.formatNumber(5000, 99));
    }

    @Test
    public void hexCellsSitWhereTheirNeighboursPointBack() {
        GameEngine.startLevel(0);
        for (int s = 0; s < 6; s++) {
            assertEquals(s, Actor.lookupDirection(Actor.dirX[s], Actor.dirY[s]));
            int back = Actor.slotIndexMap[s];
            assertEquals(-Actor.dirX[s], Actor.dirX[back]);
            assertEquals(-Actor.dirY[s], Actor.dirY[back]);
        }
        // Positions come back in 16.16 fixed point; one column along puts the cell 37 units from
        // the origin.
        Actor.computePathPos(0, 1, 0, false, true);
        assertEquals(37 << 16, Actor.tmpX);
        Actor.computePathPos(0, 1, -1, true, true);
        // Shift binds looser than plus, so this is 63 << 16.
        assertEquals(45 + 18 << 16, Actor.tmpX);
        assertEquals(78 + 33 << 16, Actor.tmpY);
        // a level turned a quarter puts the cell right of the origin below it
        GameEngine.levels[0].rotation = 90 << 8;
        GameEngine.levels[0].cosRotation = 0;
        // A sine of 256 is 1.0 in 8-bit fixed point.
        GameEngine.levels[0].sinRotation = 256;
        Actor.computePathPos(0, 1, 0, false, true);
        assertEquals(0, Actor.tmpX);
        assertEquals(37 << 16, Actor.tmpY);
        GameEngine.levels[0].rotation = 0;
        assertFalse(Actor.hitTest(240 << 16, 500 << 16, 18));
        assertTrue(Actor.hitTest(45 << 16, 80 << 16, 18));
    }
}
