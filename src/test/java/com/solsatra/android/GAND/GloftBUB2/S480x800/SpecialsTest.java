/*
 * Checks the special bubble kinds. The first test plays each shipped stage after index 0 and
 * gathers the kinds, flag bits and level types it sees. Most of the others build a small board
 * under a full top row, shoot, step frames and then read what burst, fell, unlocked, changed tier
 * or held the launcher. Kinds are checked by number, and a Host.stage cell may carry a suffix
 * after a slash. Static fields the tests change, such as stages[0] and completed, stay changed for
 * the tests that run later.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The special bubbles and level kinds the shipped stages hold, and the rules the engine adds to them. */
public class SpecialsTest {
    /**
     * A full top row of kind 1 for the lower rows to hang from.
     */
    private static final String ROW0 = "1 1 1 1 1 1 1 1 1 1 1";

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void theShippedStagesHoldEverySpecialKind() {
        boolean[] kinds = new boolean[64];
        int flags = 0;
        boolean shield = false;
        // Starts at 1, leaving out stage 0, which tests in this class overwrite. Each stage is
        // played and the kind and flags of every active actor are recorded, along with whether any
        // level has type 15.
        for (int n = 1; n < GameEngine.stages.length; n++) {
            Host.play(n, 0);
            for (int i = 0; i < Actor.activeCount; i++) {
                kinds[Actor.active[i].kind] = true;
                flags |= Actor.active[i].flags;
            }
            for (int l = 0; l < GameEngine.levelCount; l++) {
                shield |= GameEngine.levels[l].type == 15;
            }
        }
        int[] wanted = {7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 21, 22, 23, 24, 29, 30, 31, 32, 33, 36, 37, 38};
        for (int k : wanted) {
            assertTrue("kind " + k, kinds[k]);
        }
        assertEquals(1 | 2 | 8, flags & (1 | 2 | 8));
        assertTrue(shield);
    }

    @Test
    public void aBombBurstsItsNeighbours() throws Exception {
        // Row 1 puts kind 7 at column 4 between two kind 3. Of the 11 + 3 bubbles plus the shot, 9
        // remain after the burst: the top row less the two cells checked below, with all of row 1
        // and the shot gone.
        GameEngine.stages[0] = Host.stage(ROW0, ". . . 3 7 3 . . . .");
        Host.play(0, 1);
        Host.shoot(192);
        Host.frames(25);
        // the shot landed beside it, so the shot goes too
        assertNull(Host.at(0, 4));
        assertNull(Host.at(0, 5));
        assertNull(Host.at(1, 3));
        assertNull(Host.at(1, 4));
        assertNull(Host.at(1, 5));
        assertEquals(9, GameEngine.levels[0].memberCount);
        assertEquals(1, GameEngine.specialPops);
    }

    @Test
    public void whatHungFromAKnockedLooseBombsNeighboursFalls() throws Exception {
        GameEngine.stages[0] = Host.stage(ROW0, ". . . . 7 2 . . . .", ". . . . 8 3 . . . . .", ". . . . . 4 . . . .");
        Host.play(0, 5);
        Actor line = Host.at(2, 4);
        Actor four = Host.at(3, 5);
        // angleOf turns the offset from the launcher to row 2's kind 8 into a 256-step angle, the
        // same scale as shoot(192) straight up, so the shot heads at that bubble.
        Actor shot = Host.shoot(GameEngine2.angleOf(line.screenX - GameEngine.launcherX, line.screenY - GameEngine.launcherY));
        Host.frames(40);
        assertEquals(-2, four.owner);
        assertEquals(-2, shot.owner);
        // the bomb took two of the top row; the other nine still hang there
        assertEquals(9, GameEngine.levels[0].memberCount);
    }

    @Test
    public void aKeyGoneUnlocksEveryLockedBubbleTheFrameAfter() throws Exception {
        // The three cells with /1 are the ones lockedCount counts at 3: (0,0), (0,10) and (1,9),
        // which are checked unlocked at the end.
        GameEngine.stages[0] = Host.stage("1/1 1 1 1 1 1 1 1 1 1 1/1", ". . . . 12 . . . . 2/1");
        Host.play(0, 1);
        assertEquals(3, GameEngine.levels[0].lockedCount);
        Host.shoot(192);
        int frames = 0;
        // Steps at most ten frames, stopping as soon as the kind 12 at (1,4) is gone.
        while (Host.at(1, 4) != null && frames++ < 10) {
            Host.frames(1);
        }
        // the key burst this frame; it is deleted (event 24) on the next and the locks open on the one after
        Host.frames(1);
        assertTrue(Host.at(0, 0).isLocked());
        Host.frames(1);
        assertFalse(Host.at(0, 0).isLocked() || Host.at(0, 10).isLocked() || Host.at(1, 9).isLocked());
        assertEquals(0, GameEngine.levels[0].lockedCount);
    }

    @Test
    public void anItemsTierRisesWithEachLandingBesideIt() throws Exception {
        GameEngine.stages[0] = Host.stage(ROW0, ". . . . 36 . . . . .");
        Host.play(0, 1);
        Actor item = Host.at(1, 4);
        assertEquals(0, GameEngine.itemTiers[item.itemIndex]);
        Host.shoot(192);
        Host.frames(1);
        assertEquals(1, GameEngine.itemTiers[item.itemIndex]);
        assertEquals(45, item.shownKind);
    }

    @Test
    public void bonusBubblesShowOnlyWhileTheStageIsNotCompleted() throws Exception {
        // The same two cells read as kinds 37 and 38 while completed is 0, and as plain kind 2
        // once it is 1, so the kind depends on completed when Host.play runs.
        GameEngine.stages[0] = Host.stage("2/2048 2/4096 1 1 1 1 1 1 1 1 1");
        GameEngine.completed = 0;
        Host.play(0, 1);
        assertEquals(37, Host.at(0, 0).kind);
        assertEquals(38, Host.at(0, 1).kind);
        GameEngine.completed = 1;
        Host.play(0, 1);
        assertEquals(2, Host.at(0, 0).kind);
        assertEquals(2, Host.at(0, 1).kind);
        // Put back to 0 so the value set here does not carry into later tests through the static
        // field.
        GameEngine.completed = 0;
    }

    @Test
    public void aShotStrikingTheShieldFallsAway() {
        GameEngine.openChunk("lvl");
        GameEngine.stages[0] = GameEngine.decodeChunk(4);
        GameEngine.closeResource();
        Host.play(0, 0);
        Actor shot = Host.shoot(192);
        assertEquals(-2, shot.owner);
        assertTrue(shot.velY > 0 && shot.screenY > 448);
        assertEquals(3, GameEngine.levels[1].memberCount);
        assertEquals(1, GameEngine.countRemaining(false));
        assertEquals(2, GameEngine.countRemaining(true));
    }

    @Test
    public void theRopeRisesPoppingWhatItTouchesAndHoldsTheLauncher() throws Exception {
        // Once the shot lands by the kind 40 cell, ropeState is 1, and pressing key 5 puts nothing
        // in flight: no active actor has owner -1.
        GameEngine.stages[0] = Host.stage(ROW0, ". . . . 40 . . . . .");
        Host.play(0, 1);
        Host.shoot(192);
        assertEquals(1, GameEngine.ropeState);
        Host.press(5);
        for (int i = 0; i < Actor.activeCount; i++) {
            assertTrue(Actor.active[i].owner != -1);
        }
        // Steps up to 100 frames for ropeState to return to 0. Fewer than the top row's 11 members
        // afterward shows that the rope popped bubbles.
        for (int i = 0; i < 100 && GameEngine.ropeState != 0; i++) {
            Host.frames(1);
        }
        assertEquals(0, GameEngine.ropeState);
        assertTrue(GameEngine.levels[0].memberCount < 11);
    }
}
