// Stand-in for the maker's wrapper: its game MIDlet, handing the host's MIDlet calls on to the game.
package platform.core.app;

public abstract class GameApp extends a.a.d.c {
    public abstract void startGame();

    public abstract void stopGame();

    protected void startApp() {
        startGame();
    }

    protected void pauseApp() {
        stopGame();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
