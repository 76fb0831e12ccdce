/*
 * Half the screen height shifted left by 8 bits; the division happens before the shift.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface HalfScreenShift {
	static final int halfHeightShift = GameEngine2.screenHeight / 2 << 8;
}
