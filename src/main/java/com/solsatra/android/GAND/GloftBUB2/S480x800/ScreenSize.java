/*
 * Copies the engine's screen width and height into constants, captured once at interface
 * initialization.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface ScreenSize {
	static final int width = GameEngine2.screenWidth;
	static final int height = GameEngine2.screenHeight;
}
