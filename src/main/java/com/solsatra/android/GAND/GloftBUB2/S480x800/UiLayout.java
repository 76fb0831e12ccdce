/*
 * Screen-relative edge and inset constants, computed once from the engine's screen size.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface UiLayout {
	static final int rightMargin = GameEngine2.screenWidth - 10;
	static final int topLimit = GameEngine2.screenHeight - 120;
	static final int bottomRow = GameEngine2.screenHeight - 40;
	/**
	 * The shift applies after the subtraction, so sideInset is half of 10, which is 5.
	 */
	static final int sideInset = GameEngine2.screenWidth - rightMargin >> 1;
	/**
	 * rowSpan is (H - 40) - (H - 120) = 80, which leaves rowSpanInner at 80 - 60 = 20.
	 */
	static final int rowSpan = bottomRow - topLimit;
	static final int rowSpanInner = bottomRow - topLimit - 20 - 40;
	static final int rightEdge = GameEngine2.screenWidth - 40;
	static final int bottomEdge = GameEngine2.screenHeight - 40;
	static final int innerRight = rightEdge - 40;
	static final int innerBottom = bottomEdge - 40;
	static final int wideRight = GameEngine2.screenWidth - 60;
	/**
	 * Half of the 60-pixel difference, which is 30.
	 */
	static final int wideInset = GameEngine2.screenWidth - wideRight >> 1;
}
