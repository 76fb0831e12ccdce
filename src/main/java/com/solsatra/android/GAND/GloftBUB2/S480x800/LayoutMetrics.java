/*
 * Panel and board sizes derived from the screen size. For example, boardWidth is three fifths of
 * screenWidth.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface LayoutMetrics {
	static final int panelWidth = GameEngine2.screenWidth - 48;
	static final int panelHeight = GameEngine2.screenHeight - 80 - 20 - 140;
	static final int panelInner = panelWidth + 6 * 4 - 20;
	static final int boardWidth = GameEngine2.screenWidth * 3 / 5;
}
