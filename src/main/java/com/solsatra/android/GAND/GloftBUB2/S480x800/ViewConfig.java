/*
 * View constants: a fixed offset, a row 104 above the screen bottom, and a point 48 right of
 * centre.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface ViewConfig {
	static final int fixedOffset = initFixedOffset();

	private static int initFixedOffset() {
		return 33280;
	}

	static final int bottomRow = GameEngine2.screenHeight - 104;
	static final int centerX = (GameEngine2.screenWidth >> 1) + 2 * 24;
}
