/*
 * Checks what Host.start leaves before any play: the first stage from the lvl pack on the board,
 * the 480 by 800 screen and the first drawn frame. It then checks, through GameEngine2, the cosine
 * and square root tables, chunked pack reading, decoding and the string table. Every pack read is
 * bracketed by openChunk and closeResource.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The host starts the MIDlet, which loads the packs and shows the first stage; and the pack reading under it. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void theFirstStageIsOnTheBoard() {
        assertEquals(0, GameEngine.currentLevel);
        assertEquals(53, GameEngine.levels[0].memberCount);
        assertEquals(53, Actor.activeCount);
        // the first row of the first stage: 0 0 0 1 1 1 2 2 3 3 3
        assertEquals(0, Host.at(0, 0).kind);
        assertEquals(1, Host.at(0, 3).kind);
        assertEquals(3, Host.at(0, 10).kind);
        assertEquals(45, Host.at(0, 0).screenX);
        assertEquals(78, Host.at(0, 0).screenY);
        assertEquals(2, GameEngine.waveCount);
        assertTrue(Host.engine.getWidth() == 480 && Host.engine.getHeight() == 800);
        Host.frames(1);
        assertTrue(Host.screen.texts.toString().contains("\nSCORE 0\n"));
        // a drawn bubble: red at the first cell
        int red = Host.screen.pixel(45, 82);
        // Treats the pixel as 0xRRGGBB: red must exceed twice green and twice blue. The hex string
        // is the failure message.
        assertTrue(Integer.toHexString(red), (red >> 16) > 2 * (red >> 8 & 0xFF) && (red >> 16) > 2 * (red & 0xFF));
    }

    @Test
    public void theTablesAreCosineAndSquareRoot() {
        assertEquals(256, GameEngine2.cosLookup(0));
        assertEquals(0, GameEngine2.cosLookup(64));
        assertEquals(-256, GameEngine2.cosLookup(128));
        // cosLookup works on a 256-step circle scaled by 256. Step 32 is 45 degrees, and 256 ×
        // 0.7071 is 181.02, kept as 181.
        assertEquals(181, GameEngine2.cosLookup(32));
        assertEquals(30, GameEngine2.sqrt(900));
        assertEquals(1000, GameEngine2.sqrt(1000000));
        // angleOf(dx, dy) uses the same 256 steps with +y at 64, so (10, -10) gives -32, wrapped
        // to 224.
        assertEquals(0, GameEngine2.angleOf(10, 0));
        assertEquals(64, GameEngine2.angleOf(0, 10));
        assertEquals(32, GameEngine2.angleOf(10, 10));
        assertEquals(224, GameEngine2.angleOf(10, -10));
    }

    @Test
    public void aChunkedPackReadsAcrossItsFiles() {
        GameEngine2.openChunk("gfx");
        int[][] bubbles = (int[][]) GameEngine2.readObjectAt(6);
        int[][] rope = (int[][]) GameEngine2.readObjectAt(0);
        // Index 6 read again after index 0 returns the same data, so reads within one open pack
        // need not go in order.
        int[][] again = (int[][]) GameEngine2.readObjectAt(6);
        GameEngine2.closeResource();
        assertArrayEquals(new int[]{65, 65, 65, 1}, bubbles[0]);
        assertArrayEquals(new int[]{3, 3, 5, 1}, rope[0]);
        assertArrayEquals(bubbles[1], again[1]);
        // every module holds its width times height pixels, and frames keep their negative offsets
        for (int m = 1; m <= 65; m++) {
            // bubbles[0][0] is 65, and each module from 1 to 65 is two size ints followed by width
            // × height pixels. Index 67, past the header row, the 65 modules and one more entry,
            // holds {0, -18, -18, 0}.
            assertEquals(2 + bubbles[m][0] * bubbles[m][1], bubbles[m].length);
        }
        assertArrayEquals(new int[]{0, -18, -18, 0}, bubbles[1 + 65 + 1]);
    }

    @Test
    public void compressedAndPlainEntriesDecode() {
        GameEngine2.openChunk("lvl");
        byte[] stage = GameEngine2.decodeChunk(0);
        GameEngine2.closeResource();
        assertEquals(GameEngine.stages[0].length, stage.length);
        assertArrayEquals(GameEngine.stages[0], stage);
        assertEquals(2, stage[0]);
        // the font set is stored plain
        GameEngine2.openChunk("gfx");
        int[][] font = (int[][]) GameEngine2.readObjectAt(5);
        GameEngine2.closeResource();
        assertArrayEquals(new int[]{0, 0, 0, 3}, font[0]);
        assertEquals(0xFFFFFFFF, font[1][0]);
    }

    @Test
    public void theStringTableIsTheLanguagesAndComplete() {
        assertEquals("SCORE", GameEngine2.getString(GameEngine.S_SCORE));
        assertEquals("BEST", GameEngine2.getString(GameEngine.S_BEST));
        assertEquals("Press FIRE to go on", GameEngine2.getString(GameEngine.S_GO_ON));
    }
}
