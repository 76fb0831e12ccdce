package com.solsatra.android.GAND.GloftBUB2.S480x800;

/**
 * The game's pause hook: the loop calls it when it is suspended (hidden, or paused by the host).
 */
final class App {
    private App() {
    }

    static void onPause() {
        GameEngine.hold();
    }
}
