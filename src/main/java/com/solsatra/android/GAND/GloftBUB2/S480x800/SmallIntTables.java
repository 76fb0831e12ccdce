/*
 * Small constant int tables: two empty arrays, two two-element pairs, and a single-zero array.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface SmallIntTables {
	static final int emptyA[] = new int[0];
	static final int tableB[] = {4, 3};
	static final int tableC[] = {2, 1};
	static final int emptyC[] = new int[0];
	static final int zeroTable[] = {0};
}
