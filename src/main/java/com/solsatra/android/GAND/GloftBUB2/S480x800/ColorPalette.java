/*
 * Supplies a fixed table of fourteen int color values, built once by initColors the first time the
 * interface is initialized.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface ColorPalette {
	static final int colors[] = initColors();

	private static int[] initColors() {
		int w = GameEngine2.screenWidth;
		return new int[]{
				16711680,
				65280,
				255,
				11747586,
				16761132,
				9686757,
				12774137,
				11056846,
				14273994,
				16382186,
				16750646,
				16772542,
				8830975,
				12578303
		};
	}
}
