/*
 * Three pairs of ids, each written as a base value plus 5.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface ItemGroups {
	static final int[] alphaIds = new int[]{2 + 5, 4 + 5};
	static final int[] betaIds = new int[]{1 + 5, 3 + 5};
	static final int[] gammaIds = new int[]{5 + 5, 6 + 5};
}
