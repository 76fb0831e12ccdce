/*
 * Plays short boards through the Host harness and checks the engine's static state afterward. Most
 * tests replace GameEngine.stages[0] with rows built by Host.stage, start them with Host.play,
 * fire with Host.shoot or Host.press(5) and advance with Host.frames. They then read actor owners,
 * neighbour links, member counts, score, miss streak, wave and result state. Host.start runs once
 * for the class, so static fields such as stages[0] keep what earlier tests set. In these checks
 * an actor's owner is 0 on level 0, -1 while it flies and -2 once it has fallen.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Aim and shoot, match and pop, waves, winning and losing; and the rules under them. */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void aShotStraightUpLandsBesideTheBubbleItStrikes() {
        Host.play(0, 2);
        Actor shot = Host.shoot(192);
        // it strikes row 4's sixth bubble (x 230) right of its centre and takes the cell below right
        assertEquals(0, shot.owner);
        assertEquals(8, shot.anchorX);
        assertEquals(-5, shot.anchorY);
        // Neighbour links go both ways: slot 1 of the struck bubble holds the shot and slot 4 of
        // the shot holds the struck bubble, so slots 1 and 4 face each other.
        assertSame(shot, Host.at(4, 5).neighbours[1]);
        assertSame(Host.at(4, 5), shot.neighbours[4]);
        assertTrue(GameEngine.shotLanded);
        // The first stage starts with 53 bubbles (see StartTest), so 54 means the shot joined
        // level 0.
        assertEquals(54, GameEngine.levels[0].memberCount);
    }

    @Test
    public void aShotBouncesOffTheWallWithASplash() {
        Host.play(0, 2);
        // aim carries 8 fraction bits, so this is 35840; angle 140 lies between left (128) and up
        // (192), which sends the shot at the left wall and is why velX must turn positive after
        // the bounce.
        GameEngine.aim = 140 << 8;
        Host.press(5);
        for (int i = 0; i < 50 && GameEngine.wallBounces == 0; i++) {
            Host.frames(1);
        }
        int splashes = 0;
        // Walks bucket 1's linked list and counts sprites drawn from animations[38]; one bounce
        // should leave two.
        for (SpriteObject s = SpriteObject.buckets[1]; s != null; s = s.next) {
            splashes += SpriteObject.getAnimSet(s) == GameEngine.animations[38] ? 1 : 0;
        }
        assertEquals(2, splashes);
        Actor shot = null;
        for (int i = 0; i < Actor.activeCount; i++) {
            // Keeps the last active actor with owner -1, the one still in flight; after 60 more
            // frames the same object reads owner 0.
            shot = Actor.active[i].owner == -1 ? Actor.active[i] : shot;
        }
        assertTrue(shot.velX > 0);
        Host.frames(60);
        assertEquals(1, GameEngine.wallBounces);
        assertEquals(0, shot.owner);
    }

    @Test
    public void aShotAtTheCeilingBursts() throws Exception {
        GameEngine.stages[0] = Host.stage("1 . . . . . . . . . .");
        Host.play(0, 1);
        Host.shoot(192);
        Host.frames(2);
        assertEquals(1, Actor.activeCount);
    }

    @Test
    public void threeOfAColourBurstDropWhatHungFromThemAndScore() throws Exception {
        // Row 0 has ten kind 1 and a kind 0 at column 5, row 1 a kind 0 at column 4, and row 2 a
        // kind 2 below it. That is 13 bubbles plus the shot, 14; less the three that burst and the
        // kind 2 that falls, 10 remain.
        GameEngine.stages[0] = Host.stage("1 1 1 1 1 0 1 1 1 1 1", ". . . . 0 . . . . .", ". . . . 2 . . . . . .");
        Host.play(0, 0);
        Actor blue = Host.at(2, 4);
        Actor shot = Host.shoot(192);
        assertEquals(6, shot.anchorX);
        assertEquals(-2, shot.anchorY);
        // the shot and the two reds burst one after another, the shot first
        assertEquals(1, shot.burstOrder);
        assertEquals(2, Host.at(1, 4).burstOrder);
        assertEquals(3, Host.at(0, 5).burstOrder);
        Host.frames(30);
        assertEquals(10, GameEngine.levels[0].memberCount);
        assertEquals(-2, blue.owner);
        assertTrue(blue.screenY > 144);
        // 100 each, 200 for the pop, 200 for each bubble past the best pop so far (0)
        assertEquals(300 + 200 + 600, GameEngine.score);
        assertEquals(0, Actor.missStreak);
        assertTrue(Host.screen.texts.length() > 0);
    }

    @Test
    public void everyBubbleBurstInOneFrameLeavesThatFrame() throws Exception {
        GameEngine.stages[0] = Host.stage("1 2 3 4 5 0 1 2 3 4 5");
        Host.play(0, 0);
        for (int c = 0; c < 11; c++) {
            GameEngine.popActor(Host.at(0, c));
        }
        Host.frames(1);
        assertEquals(0, Actor.activeCount);
    }

    @Test
    public void twoOfAColourStayAndCountAMiss() throws Exception {
        // The board's only kind 0 is at row 0, column 5, and the shot pairs with it. The 12 board
        // bubbles plus the shot stay as 13 members, missStreak rises to 1 and nothing scores.
        GameEngine.stages[0] = Host.stage("1 1 1 1 1 0 1 1 1 1 1", ". . . . 2 . . . . .");
        Host.play(0, 0);
        Host.shoot(192);
        Host.frames(20);
        assertEquals(13, GameEngine.levels[0].memberCount);
        assertEquals(1, Actor.missStreak);
        assertEquals(0, GameEngine.score);
    }

    @Test
    public void theNextBubblesAreColoursOnTheBoard() throws Exception {
        GameEngine.stages[0] = Host.stage("1 1 1 1 1 4 4 4 4 4 4");
        Host.play(0, 1);
        for (int i = 0; i < 50; i++) {
            int k = GameEngine.pickKind();
            assertTrue(k == 1 || k == 4);
        }
    }

    @Test
    public void clearingTheLastWaveWinsAndALineCrossingLoses() throws Exception {
        Host.winAPair();
        assertEquals(GameEngine.RESULT, GameEngine.state);
        assertTrue(GameEngine.isUnlocked(0));
        Host.press(5);
        assertEquals(1, GameEngine.currentLevel);

        Host.play(1, 0);
        // homeY is in 16.16 fixed point, so this moves level 0 down 600 whole units. The result is
        // a loss, with gameEnding set and endingBonus not, and key 5 then replays level 1 instead
        // of advancing.
        GameEngine.levels[0].homeY += 600 << 16;
        Host.frames(40);
        assertEquals(GameEngine.RESULT, GameEngine.state);
        assertTrue(GameEngine.gameEnding && !GameEngine.endingBonus);
        Host.press(5);
        assertEquals(1, GameEngine.currentLevel);
        assertEquals(GameEngine.PLAY, GameEngine.state);
    }

    @Test
    public void aClearedWaveBringsTheNextWavesBubbles() {
        // Tests overwrite stages[0], so the first stage is decoded again from chunk 0 of the lvl
        // pack.
        GameEngine.stages[0] = null;
        GameEngine.openChunk("lvl");
        GameEngine.stages[0] = GameEngine.decodeChunk(0);
        GameEngine.closeResource();
        Host.play(0, 0);
        // Pops every active actor, walking from the end of the list. Three frames later the wave
        // reads 1, level 0 is empty and level 1 holds the next wave's 42 bubbles.
        for (int i = Actor.activeCount - 1; i >= 0; i--) {
            GameEngine.popActor(Actor.active[i]);
        }
        Host.frames(3);
        assertEquals(1, GameEngine.wave);
        assertEquals(0, GameEngine.levels[0].memberCount);
        assertEquals(42, GameEngine.levels[1].memberCount);
        // wave 1's first row: 3 3 3 2 2 2 1 1 0 0 0
        assertEquals(3, GameEngine.findActor(1, 0, 0).kind);
        assertEquals(0, GameEngine.findActor(1, 10, 0).kind);
        assertEquals(GameEngine.PLAY, GameEngine.state);
        for (int i = Actor.activeCount - 1; i >= 0; i--) {
            GameEngine.popActor(Actor.active[i]);
        }
        Host.frames(3);
        assertEquals(GameEngine.RESULT, GameEngine.state);
        // The text log is emptied so that only the result screen's next frame is searched. It
        // should show 2/2 and no 3/2.
        Host.screen.texts.setLength(0);
        Host.frames(1);
        assertTrue(Host.screen.texts.indexOf(" 2/2\n") > 0 && Host.screen.texts.indexOf("3/2") < 0);
    }

    @Test
    public void bubblesStillHangingByAnotherPathStay() throws Exception {
        // Row 2's kind 3 at column 0 sits under row 1's two kind 2 bubbles. Removing one leaves it
        // held by the other, and only once both go does refreshLevel drop it.
        GameEngine.stages[0] = Host.stage("1 1 1 1 1 1 1 1 1 1 1", "2 2 . . . . . . . .", "3 . . . . . . . . . .");
        Host.play(0, 0);
        Actor hanging = Host.at(2, 0);
        Host.at(1, 1).flags |= Actor.FLAG_DELETE;
        GameEngine.popActor(Host.at(1, 1));
        GameEngine.refreshLevel(0);
        assertEquals(0, hanging.owner);
        GameEngine.popActor(Host.at(1, 0));
        GameEngine.refreshLevel(0);
        assertEquals(-2, hanging.owner);
        assertNull(GameEngine.findActor(0, 0, -2));
    }

    @Test
    public void theAngleHelpersAgreeWithTheReflection() {
        // atan2 takes (y, x) in 16.16 and returns a 1024-step angle: +x is 0, +y 256, -x 512 and
        // -y 768. sin answers in 16.16, so sin(256) is 1.0 as 65536.
        assertEquals(0, GameEngine.atan2(0, 5 << 16));
        assertEquals(256, GameEngine.atan2(5 << 16, 0));
        assertEquals(512, GameEngine.atan2(0, -(5 << 16)));
        assertEquals(768, GameEngine.atan2(-(5 << 16), 0));
        assertEquals(65536, GameEngine.sin(256));
        assertEquals(0, GameEngine.sin(0));
        assertEquals(-65536, GameEngine.sin(768));
        // angleDiff wraps on a 256-step circle: 10 - 250 is -240, and adding 256 gives 16.
        assertEquals(16, GameEngine.angleDiff(10, 250));
        assertEquals(-16, GameEngine.angleDiff(250, 10));
        // straight up into the bubble straight above comes straight back down
        int up = 192;
        // & binds looser than + and -, so 192 + 128 - 0 is 320, and 320 & 255 leaves 64.
        assertEquals(64, up + 128 - (GameEngine.angleDiff(up, up) << 1) & 255);
        assertFalse(GameEngine.random(1) != 0);
    }
}
