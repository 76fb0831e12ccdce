/*
 * Exercises SpriteObject directly, without playing a stage. Sprites come from one AnimationSet
 * built from SET, are stepped with tick and are counted by walking the linked list that starts at
 * a bucket head. Events are read by polling GameEngine, which consumes one pending event per call
 * while events[] keeps the counts. The last test draws into its own 100 by 100 screen and then
 * puts Host.screen back.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteObject: the pool, sorted buckets, anim modes, queued anims, frame timers, texts, gradients and timed effects. */
public class SpriteTest {
    // anim 0: three frames of one unit; anim 1: one frame
    private static final int[][] SET = {{1, 1, 2, 1}, {1, 1, 1}, {0, 0xFFFFFFFF}, {0, 0, 0, 0}, {0, 1, 0, 1, 0, 1},
            {0, 1}};
    private static AnimationSet set;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        set = new AnimationSet(SET);
    }

    @Before
    public void clear() {
        SpriteObject.releasePool();
        for (int i = 0; i < GameEngine.events.length; i++) {
            GameEngine.events[i] = 0;
        }
    }

    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // frameDelta is set before every update, so each tick advances exactly 40 units.
            GameEngine2.frameDelta = 40;
            SpriteObject.updateAll();
        }
    }

    private static int count(int bucket) {
        int n = 0;
        for (SpriteObject s = SpriteObject.buckets[bucket]; s != null; s = s.next) {
            n++;
        }
        return n;
    }

    @Test
    public void bucketsKeepDepthOrderAndUnlinkedEntriesStayOut() {
        // The sixth argument orders the bucket: 1, 3 and 5 come out top, middle and deep whatever
        // the spawn order. The fourth spawn, given bucket -1, is never linked, so count(2) stays
        // 3.
        SpriteObject deep = SpriteObject.spawnAnim(set, 0, 10, 10, 0, 5, 20, 2);
        SpriteObject top = SpriteObject.spawnAnim(set, 0, 10, 10, 0, 1, 20, 2);
        SpriteObject middle = SpriteObject.spawnAnim(set, 0, 10, 10, 0, 3, 20, 2);
        SpriteObject.spawnAnim(set, 0, 10, 10, 0, 1, 20, -1);
        assertSame(top, SpriteObject.buckets[2]);
        assertSame(middle, top.next);
        assertSame(deep, middle.next);
        assertEquals(3, count(2));
        SpriteObject.clearBucket(2);
        assertNull(SpriteObject.buckets[2]);
    }

    @Test
    public void animModesSendTheirEventAsTheySay() {
        SpriteObject once = SpriteObject.spawnAnimFull(set, 0, 0, 0, 0, 0, 10, 2, 0x141);
        SpriteObject loop = SpriteObject.spawnAnimFull(set, 0, 0, 0, 0, 0, 20, 3, 42);
        SpriteObject held = SpriteObject.spawnAnimFull(set, 0, 0, 0, 0, 0, 30, 4, 43);
        // Six ticks are two passes through anim 0's three frames, which is why the looping sprite
        // has sent event 42 twice and still shows anim 0.
        tick(6);
        // mode 10 ends, sends its event (low byte) and frees itself; 30 sends once and stays; 20 loops
        assertTrue(GameEngine.pollEvent(0x41));
        assertFalse(GameEngine.pollEvent(0x41));
        assertEquals(0, count(2));
        assertTrue(GameEngine.pollEvent(43));
        assertFalse(GameEngine.pollEvent(43));
        assertEquals(1, count(4));
        assertEquals(2, GameEngine.events[42]);
        assertEquals(1, count(3));
        assertEquals(0, SpriteObject.getAnimId(loop));
        assertEquals(0, SpriteObject.getAnimId(held));
    }

    @Test
    public void aQueuedAnimTakesOverOnTheLastFrameAndTimersFireOnce() {
        SpriteObject s = SpriteObject.spawnAnim(set, 0, 0, 0, 0, 0, 10, 2);
        // Queues anim 1 in mode 20. The tag carries 77, the event polled after the first tick,
        // which is never sent again.
        SpriteObject.setNextAnim(s, 1, 20);
        SpriteObject.setTag(s, 0x10000 + 77, 1);
        tick(1);
        assertTrue(GameEngine.pollEvent(77));
        assertEquals(0, SpriteObject.getAnimId(s));
        // By the second tick anim 0 has reached its last frame and the queued anim has taken over.
        // Because mode 20 loops, the sprite is still in bucket 2 five ticks later.
        tick(1);
        assertEquals(1, SpriteObject.getAnimId(s));
        tick(5);
        assertEquals(1, count(2));
        assertFalse(GameEngine.pollEvent(77));
    }

    @Test
    public void aFloatingTextShowsAndGoesAfterItsTime() {
        // spawnAt lists a text sprite in bucket 1 at x 2. It is still listed after 32 ticks and
        // gone by 38.
        SpriteObject text = SpriteObject.spawnAt(GameEngine.S_NICE, 2, 300);
        assertTrue(SpriteObject.getX(text) == 2 && count(1) == 1);
        Host.screen.texts.setLength(0);
        tick(7);
        text.render();
        assertEquals("NICE!\nNICE!\n", Host.screen.texts.toString());
        tick(25);
        assertEquals(1, count(1));
        tick(6);
        assertEquals(0, count(1));
    }

    @Test
    public void gradientEntriesAndTimedEffectsDrawAndEnd() {
        a.a.b.Screen s = new a.a.b.Screen(100, 100);
        GameEngine2.setGraphics(s);
        SpriteObject.spawnGradient(0, 0, 100, 100, 0x000000, 0x0000FF, 0);
        SpriteObject.drawBucket(4);
        // Row 99 of a 100-row ramp from 0x000000 to 0x0000FF reads 252, which matches 255 × 99 /
        // 100 rounded down.
        assertEquals(0x0000FC, s.pixel(50, 99));
        SpriteObject effect = SpriteObject.spawnTimed(1, 2, 50, 60, 0, 1);
        assertEquals(1, count(1));
        SpriteObject.drawBucket(1);
        assertEquals(0x3060E0, s.pixel(50, 60));
        // Each pass runs updateEffects and then one tick, up to 20 times, until the effect leaves
        // bucket 1.
        for (int i = 0; i < 20 && count(1) > 0; i++) {
            GameEngine.updateEffects();
            tick(1);
        }
        assertEquals(0, count(1));
        // The text checks in other tests read Host.screen.texts, so the shared screen is restored
        // here.
        GameEngine2.setGraphics(Host.screen);
        // with every effect in use, a timed entry stays free and unlisted
        for (int i = 0; i < 40; i++) {
            SpriteObject.spawnTimed(1, 0, 0, 0, 0, 1);
        }
        // Bucket 1 lists at most 32 timed entries here, so 8 of the 40 spawns stay unlisted.
        assertEquals(32, count(1));
        assertFalse(effect == SpriteObject.buckets[1] && count(1) > 32);
    }
}
