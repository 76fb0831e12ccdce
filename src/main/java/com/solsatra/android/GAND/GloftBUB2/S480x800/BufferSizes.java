/*
 * Defines four fixed size constants, 128, 256, 512 and 1024, each produced by a private
 * initializer method when the interface is first initialized.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

interface BufferSizes {
	static final int largeSize = initLargeSize();

	private static int initLargeSize() {
		return 512;
	}

	static final int xlargeSize = initXlargeSize();

	private static int initXlargeSize() {
		return 1024;
	}

	static final int mediumSize = initMediumSize();

	private static int initMediumSize() {
		return 256;
	}

	static final int smallSize = initSmallSize();

	private static int initSmallSize() {
		return 128;
	}
}
