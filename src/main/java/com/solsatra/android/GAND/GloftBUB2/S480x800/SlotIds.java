/*
 * A fixed list of six slot id values.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface SlotIds {
	static final int slotIds[] = {16, 17, 19, 20, 22, 23};
}
