/*
 * Holds the highest usable index of engine data table 11, which is its length minus two.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface ArrayLimits {
	static final int maxIndex = GameEngine.dataTables[11].length - 2;
}
