package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Key input through the host: the key map, held counts, releases, and soft keys reported once. */
public class InputTest {
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void keysMapCountWhileHeldAndSoftKeysReportOnce() throws Exception {
        GameEngine engine = Host.start();
        engine.cD();
        engine.bh('4');
        waitFor(() -> GameEngine2.keyStates[3] > 2);
        assertTrue(GameEngine2.isKeyDown(3) && !GameEngine2.isKeyPressed(3));
        engine.bi('4');
        waitFor(() -> GameEngine2.keyStates[3] == 0);
        assertFalse(GameEngine2.isKeyDown(3));
        // the arrow is the same key as the digit
        engine.bh(-4);
        waitFor(() -> GameEngine2.keyStates[4] > 0);
        assertTrue(GameEngine2.isKeyDown(4));
        engine.bi(-4);
        // held, the left soft key is seen once: the game goes on from its hold and stays on
        assertEquals(GameEngine.HELD, GameEngine.state);
        engine.bh(-6);
        Thread.sleep(300);
        assertFalse(GameEngine2.isKeyDown(18));
        assertEquals(GameEngine.PLAY, GameEngine.state);
        engine.bi(-6);
        // a code in neither map does nothing
        engine.bh(1234);
        Thread.sleep(100);
        assertEquals(GameEngine.PLAY, GameEngine.state);
    }
}
