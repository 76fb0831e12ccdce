/*
 * Checks that progress written to the record store survives Host.engine.initialize(). restart
 * zeroes the static progress fields first, so any value seen afterward was read back from the
 * store. The tests also cover the big-pop achievement count and that screen texts come from the
 * string table.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Progress and achievements kept in the record store, and the texts from the string table. */
public class ProgressTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static void restart() {
        GameEngine.completed = 0;
        GameEngine.achievements[2] = 0;
        Host.engine.initialize();
        Host.frames(1);
    }

    @Test
    public void aWonStageStaysWonAfterARestart() throws Exception {
        Host.winAPair();
        assertEquals(GameEngine.RESULT, GameEngine.state);
        restart();
        assertTrue(GameEngine.isUnlocked(0));
        assertEquals(1, GameEngine.currentLevel);
        assertEquals(1100, GameEngine.bestScore);
    }

    @Test
    public void anEmptyStoreStartsAtTheFirstStage() throws Exception {
        // Deleting the PROGRESS store first leaves initialize nothing to read, so play starts at
        // stage 0 with nothing completed.
        RecordStore.deleteRecordStore(GameEngine.PROGRESS);
        restart();
        assertEquals(0, GameEngine.currentLevel);
        assertEquals(0, GameEngine.completed);
    }

    @Test
    public void achievementTwoUnlocksOnTheThirdPopOfFiveOrMoreOnce() {
        GameEngine.startLevel(0);
        // Pops of 5, 4 and 7 give two pops of five or more, and the next 5 is the third, which
        // sets achievements[2]. After restart the 1 comes back from the store, and one more 5
        // brings bigPopCount to 4 (5, 7, 5, 5).
        Actor.scoreMatch(5);
        Actor.scoreMatch(4);
        Actor.scoreMatch(7);
        assertEquals(0, GameEngine.achievements[2]);
        Actor.scoreMatch(5);
        assertEquals(1, GameEngine.achievements[2]);
        assertTrue(GameEngine.achievementUnlocked);
        Host.frames(10);
        assertTrue(Host.screen.texts.toString().contains(GameEngine2.getString(GameEngine.S_ACHIEVEMENT)));
        restart();
        assertEquals(1, GameEngine.achievements[2]);
        Actor.scoreMatch(5);
        assertEquals(4, GameEngine.bigPopCount);
    }

    @Test
    public void theTextsOnScreenComeFromTheStringTable() {
        System.setProperty("microedition.locale", "de-DE");
        restart();
        // score and shownScore both get 12345. With the locale set to de-DE, the drawn text is
        // still expected as English with a comma: SCORE 12,345.
        GameEngine.score = GameEngine.shownScore = 12345;
        SpriteObject.spawnAt(GameEngine.S_GREAT, 240, 400);
        Host.screen.texts.setLength(0);
        Host.frames(8);
        String texts = Host.screen.texts.toString();
        assertTrue(texts, texts.contains("SCORE 12,345\n"));
        assertTrue(texts, texts.contains("GREAT!\n"));
        assertEquals("GREAT!", GameEngine2.getString(GameEngine.S_GREAT));
    }
}
