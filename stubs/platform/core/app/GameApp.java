// Stand-in for the maker's wrapper: its game MIDlet, handing the host's MIDlet calls on to the game.
package platform.core.app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class GameApp extends a.a.d.c {
    public abstract void startGame();

    public abstract void stopGame();

    /**
     * Coming back from a pause, the platform also shows its canvas again (the host only restarts
     * the MIDlet).
     */
    protected void startApp() {
        startGame();
        Displayable shown = Display.getDisplay(this).getCurrent();
        if (shown instanceof a.a.b.b) {
            ((a.a.b.b) shown).cD();
        }
    }

    protected void pauseApp() {
        stopGame();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
