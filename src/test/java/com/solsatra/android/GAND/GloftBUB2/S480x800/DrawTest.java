/*
 * Renders into an offscreen Screen through GameEngine2's drawing helpers and
 * AnimationSet.drawFrame, then reads pixels back to check gradient direction and ramp, the alpha
 * fill and its clip, and image transforms, scaling and fading through the filter state. Each test
 * gets a fresh white canvas from screen(), and the @After step clears engine state and points
 * drawing back at the host screen, so later tests start from the same setup.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;

import a.a.b.Screen;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing helpers: gradients, the buffered fill, and images through drawImage's transform and filter. */
public class DrawTest {
    // a 2x3 module, rows 1 2 / 3 4 / 5 6, coloured red, green, blue, yellow, cyan, magenta
    private static final int[][] SET = {{1, 1, 1, 1}, {2, 3, 1, 2, 3, 4, 5, 6},
            {0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF}, {0, 0, 0, 0}, {0, 1}};
    private static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, Y = 0xFFFF00, C = 0x00FFFF, M = 0xFF00FF;
    private Screen screen;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Filling white first gives every assert a known background, so untouched pixels read
     * 0xFFFFFF.
     */
    private Screen screen(int w, int h) {
        screen = new Screen(w, h);
        GameEngine2.setGraphics(screen);
        GameEngine2.painter.setColor(0xFFFFFF);
        GameEngine2.fillRect(0, 0, w, h);
        return screen;
    }

    @After
    public void reset() {
        GameEngine2.resetState();
        GameEngine2.setGraphics(Host.screen);
    }

    @Test
    public void gradientsRunFromTheStartColourInTheirDirection() {
        Screen s = screen(64, 256);
        // The ramp is per row: row 128 of 256 gives 128*255/256, about 0x7F, and row 255 gives
        // 0xFE, so the end colour is not reached inside the rectangle.
        GameEngine2.drawGradient(0, 0, 64, 256, 0x000000, 0xFF0000, 32);
        assertEquals(0x000000, s.pixel(5, 0));
        assertEquals(0x7F0000, s.pixel(5, 128));
        assertEquals(0xFE0000, s.pixel(5, 255));
        // With 4 the ramp runs across, starting from the right edge.
        GameEngine2.drawGradient(0, 0, 64, 256, 0x0000FF, 0x000000, 4);
        assertEquals(0x0000FF, s.pixel(63, 9));
        assertEquals(0x000003, s.pixel(0, 9));
    }

    @Test
    public void theBufferedFillBlendsInsideTheClipAndRestoresIt() {
        Screen s = screen(64, 64);
        s.s(0, 0, 32, 64);
        GameEngine2.setFillColor(0x80FF0000);
        GameEngine2.drawBuffered(s, 0, 0, 64, 64);
        GameEngine2.drawBuffered(s, 40, 0, 10, 10);
        int p = s.pixel(20, 40);
        assertEquals(0xFF, p >> 16);
        // Red at 0x80 alpha over white keeps red at 0xFF while blue falls to about half, 0x7F,
        // allowing one step of rounding.
        assertEquals(0x7F, p & 0xFF, 1);
        assertEquals(0xFFFFFF, s.pixel(40, 40));
        assertEquals(0xFFFFFF, s.pixel(45, 5));
        assertEquals(32, s.dN());
    }

    @Test
    public void drawImageTurnsMirrorsScalesAndFades() {
        AnimationSet set = new AnimationSet(SET);
        Screen s = screen(64, 64);
        set.drawFrame(s, 0, 10, 10, 4, 0, 0);
        // turned a quarter clockwise: 5 3 1 / 6 4 2
        assertEquals(C, s.pixel(10, 10));
        assertEquals(B, s.pixel(11, 10));
        assertEquals(R, s.pixel(12, 10));
        assertEquals(M, s.pixel(10, 11));
        assertEquals(G, s.pixel(12, 11));
        assertEquals(0xFFFFFF, s.pixel(10, 12));
        // Transform 1 mirrors left to right: rows read 2 1 / 4 3 / 6 5, so green lands top left
        // and cyan at column 1, row 2.
        set.drawFrame(s, 0, 20, 10, 1, 0, 0);
        assertEquals(G, s.pixel(20, 10));
        assertEquals(C, s.pixel(21, 12));
        // twice the size, drawn by the filter: 5 columns and 7 rows
        GameEngine2.setStateFlag(11);
        // The second parameter acts as a percent scale here, with 200 doubling the module.
        GameEngine2.filterParams[11][1] = 200;
        set.drawFrame(s, 0, 30, 10, 0, 0, 0);
        assertEquals(R, s.pixel(30, 10));
        assertEquals(M, s.pixel(34, 16));
        assertEquals(0xFFFFFF, s.pixel(35, 16));
        // half opacity over white, magenta left out (the filter samples one column and row more)
        GameEngine2.filterParams[11][1] = 100;
        GameEngine2.filterParams[11][2] = 128;
        set.drawFrame(s, 0, 50, 10, 0, 0, 0);
        assertEquals(0xFF7F7F, s.pixel(50, 10), 0x010101);
        assertEquals(0xFFFFFF, s.pixel(52, 13));
    }
}
