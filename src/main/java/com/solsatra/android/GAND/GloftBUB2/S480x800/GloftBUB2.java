/*
 * Acts as the application entry class and keeps itself and a single GameEngine in static fields.
 * The engine is built and initialized only on the first startGame and is started on every call,
 * and stopGame suspends it.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

public class GloftBUB2 extends platform.core.app.GameApp {

    public static GloftBUB2 instance;
    public static GameEngine engine;

    public GloftBUB2() {
        instance = this;
    }

    @Override
    public final void startGame() {
        if (engine == null) {
            engine = new GameEngine(this, platform.core.ui.DisplayProvider.get(this));
            engine.initialize();
        }
        engine.start();
    }

    @Override
    public final void stopGame() {
        GameEngine2.suspend();
    }
}
