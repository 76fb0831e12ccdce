package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Hiding or pausing holds the game, showing it resumes without a jump; the player can quit. */
public class PauseTest {
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aPauseHoldsTheStageUntilAKeyAndQuittingEndsTheLoop() throws Exception {
        GameEngine engine = Host.start();
        GameEngine.startLevel(0);
        Actor shot = GameEngine.shoot();
        engine.cD();
        Thread.sleep(200);
        engine.cC();
        assertEquals(GameEngine.HELD, GameEngine.state);
        Thread.sleep(100);
        int y = shot.posY;
        // a long pause: nothing moves, and the first frames after it are short
        Thread.sleep(1500);
        assertEquals(y, shot.posY);
        engine.cD();
        Thread.sleep(300);
        assertTrue(GameEngine2.frameDelta < 200);
        assertEquals(GameEngine.HELD, GameEngine.state);
        assertEquals(y, shot.posY);
        engine.bh(-5);
        waitFor(() -> GameEngine.state == GameEngine.PLAY);
        engine.bi(-5);
        assertEquals(GameEngine.PLAY, GameEngine.state);
        waitFor(() -> shot.posY != y);
        assertTrue(shot.posY < y);
        // the host pausing the MIDlet holds it too, and restarting it shows the game again
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        assertEquals(GameEngine.HELD, GameEngine.state);
        Thread.sleep(100);
        Actor second = GameEngine.shoot();
        int y2 = second.posY;
        midlet.startApp();
        engine.bh(-5);
        waitFor(() -> GameEngine.state == GameEngine.PLAY);
        engine.bi(-5);
        waitFor(() -> second.posY != y2);
        assertTrue(second.posY < y2);
        // the right soft key quits: the loop ends and hands the MIDlet back
        engine.bh(-7);
        waitFor(() -> GameEngine2.keyStates == null);
        assertTrue(GameEngine2.runState < 0);
        assertNull(GameEngine2.keyStates);
    }
}
