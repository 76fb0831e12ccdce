/*
 * Steps a FrameAnimator in 40 ms ticks over a small fixed set and checks the shown frame, when a
 * play ends, when replaying restarts, and how leftover time and seeking behave.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FrameAnimator on a set whose anim 0 has frames of 1, 2 and 1 units (40 ms each). */
public class AnimatorTest {
    private static final int[][] SET = {{1, 3, 2, 1}, {1, 1, 1}, {0, 0xFFFFFFFF}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {0, 0, 0, 0}, {0, 1, 1, 2, 2, 1}, {0, 1}};

    @Test
    public void framesWaitTheirDurationThenEndOrLoop() {
        FrameAnimator f = new FrameAnimator(new AnimationSet(SET), 0, 0);
        f.play(0, 1);
        f.tick(40);
        assertEquals(1, f.frameIndex);
        f.tick(40);
        assertEquals(1, f.frameIndex);
        f.tick(40);
        assertEquals(2, f.frameIndex);
        assertFalse(f.isDone());
        f.tick(40);
        assertTrue(f.isDone());
        // playing it again restarts only once it is done or for another anim
        f.play(0, 2);
        f.tick(40);
        f.play(0, 2);
        assertEquals(1, f.frameIndex);
        // Frame 1 lasts 80 ms, so 120 leaves 40 over; the asserts expect one frame step per tick,
        // with that 40 carried so the next tick reaches frame 0.
        f.tick(120);
        f.tick(40);
        assertEquals(0, f.frameIndex);
        f.tick(40);
        f.tick(80);
        f.tick(40);
        assertTrue(f.isDone());
        f.play(1, -1);
        f.tick(40);
        f.tick(40);
        assertEquals(0, f.frameIndex);
        assertFalse(f.isDone());
    }

    @Test
    public void leftoverTimeCarriesAndSeekingWrapsAtTheCount() {
        FrameAnimator f = new FrameAnimator(new AnimationSet(SET), 0, 0);
        f.play(0, 1);
        // 70 ms passes frame 0 with 30 left; 50 more makes 80, all of frame 1.
        f.tick(70);
        f.tick(50);
        assertEquals(2, f.frameIndex);
        // Three frames: 7 wraps to 1, and 3 to 0.
        assertEquals(1, f.seekFrame(7));
        assertEquals(0, f.seekFrame(3));
        assertEquals(3, f.frameCount());
        f.reset();
        assertTrue(f.isDone());
        assertEquals(-1, f.frameCount());
    }
}
