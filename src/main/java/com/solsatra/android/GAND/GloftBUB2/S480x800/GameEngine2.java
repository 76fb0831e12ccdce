/*
 * Runs a frame loop for a game and supplies the static loading, maths and drawing helpers its
 * subclasses call. start() launches a thread whose run() calls dA() at a pace of about 40 ms. Each
 * call of d(graphics) snapshots the key counters that bh and bi maintain into keyStates, measures
 * frameDelta, points painter at that graphics and calls the abstract update(). Packed resource
 * files are read through one shared stream: openChunk reads the entry and chunk tables, seekChunk
 * reaches an entry by skipping forward or reopening while totalBytesRead tracks the position, and
 * readObjectAt, decodeChunk and loadStrings turn the entry into typed arrays, raw or LZMA-decoded
 * bytes, or a string table. Angles use 256 steps per turn and numbers use 8-bit fixed point, with
 * cosTable and sqrtTable loaded by loadTables before cosLookup, sqrt or angleOf run.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import com.solsatra.android.wrapper.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * All engine state is static and the constructor stores itself in instance, so the static helpers
 * act on the most recently constructed engine; subclasses supply update(), which d calls once per
 * frame.
 */
public abstract class GameEngine2 extends a.a.b.b implements Runnable {
    /**
     * Per-frame totals kept by d: frameTimeSum adds each clamped frameDelta in milliseconds and
     * frameCount counts frames, so their quotient is the mean frame time.
     */
    private static int frameTimeSum;
    private static int frameCount;
    private static int[] cosTable;
    private static String[] stringTable;
    private static String resourceName;
    /**
     * While positive, every frame clears the key states after the snapshot; d lowers it by
     * frameDelta each frame, except that Integer.MAX_VALUE is never lowered and so blocks input
     * until it is changed.
     */
    private static int pauseTimer;
    /**
     * Bytes consumed from dataStream since it was opened; closeResource resets it to 0, and
     * seekChunk compares it with entry offsets to choose between skipping forward and reopening.
     */
    private static int totalBytesRead;
    private static int chunkIndex;
    private static int entryFlags;
    /**
     * dataLength and dataPosition form the read cursor over inBuffer for the range decoder.
     */
    private static int dataLength;
    private static int dataPosition;
    private static int stringCount;
    private static boolean inFrame;
    private static short entryCount;
    private static short chunkCount;
    private static int fillColor;
    static int animTime;
    private static boolean compressedChunk;
    private static long frameStartTime;
    static boolean frameBusy;
    static a.a.d.c screenRef;
    static boolean addAlphaChannel;
    private static int[] entryOffsets;
    private static int[] sqrtTable;
    /**
     * Snapshot of keyCounters taken at the start of each frame in d: 1 on the first frame a key is
     * seen down, larger while held, negative on the frame after release, 0 when idle. Both arrays
     * hold 20 slots indexed by keyIndex.
     */
    static byte[] keyStates;
    private static int[] angleTable;
    static int imageHeight;
    private static short[] chunkStarts;
    private static boolean suspended;
    /**
     * Changed by bh and bi between frames: a press moves a counter of 0 or less to 1, a release
     * negates a positive counter, and d advances or clears it.
     */
    private static byte[] keyCounters;
    private static byte[] skipBuffer;
    private static int[] stringOffsets;
    private static byte[] stringData;
    /**
     * LZMA model probabilities as 11-bit values, where 2048 would mean a certain 0; allocated for
     * each decodeChunk call and dropped afterwards.
     */
    private static short[] probabilities;
    private static byte[] inBuffer;
    private static byte[] outBuffer;
    private static int[] pixelBuffer;
    /**
     * -1 before start() and after the loop ends, 0 while running; run() loops while it is
     * non-negative, so setting it to -1 stops the thread after its current sleep.
     */
    static int runState;
    private static a.a.e.a_2 rmsRecord;
    static int imageWidth;
    private static a.a.b.m screenManager;
    static int frameDelta;
    private static long lastTime;
    static GameEngine2 instance;
    private static Hashtable keyMap;
    private static Hashtable actionKeyMap;
    private static Random random;
    static int offsetX;
    static int offsetY;
    private static InputStream dataStream;
    /**
     * Range decoder state held in longs so the 32-bit range and code stay unsigned; decodeChunk
     * starts decoderRange at 0xFFFFFFFF.
     */
    private static long decoderRange;
    private static long decoderCode;
    /**
     * Target of setClip, drawLine, drawRect, fillRect and setRgb; d points it at the frame's
     * graphics, and setGraphics(null) restores that.
     */
    public static a.a.b.q painter = null;
    private static a.a.b.q frameGraphics = null;
    static int screenWidth = 480;
    static int screenHeight = 800;
    /**
     * Target frame period in milliseconds for run(); 40 ms allows at most 25 loop iterations per
     * second.
     */
    private static int frameInterval = 40;
    /**
     * Angle constants in 256 steps per turn: quarter 64, half 128, threeQuarter 192, fullCycle
     * 256. cycleLength also serves as the value 1.0 in computeOffset.
     */
    static final int cycleLength;
    static final int halfLength;
    static final int wholeLength;
    static final int quarter;
    static final int half;
    private static int threeQuarter;
    static final int fullCycle;
    private static int objectBytesRead;
    static String utf8;
    private static String langEN;
    private static String langDE;
    private static String langFR;
    private static String langIT;
    private static String langES;
    private static String langBR;
    private static String langPT;
    private static String langJP;
    private static String langCN;
    private static String langKR;
    private static String langRU;
    private static String langTR;
    private static String langPL;
    private static String langCZ;
    private static String langNL;
    /**
     * Bit set changed by setStateFlag and clearStateFlag; applyFilter reads bit 11 (2048) as the
     * filter switch and mask 3456 as the pixel-transform switch.
     */
    static int stateFlags;
    /**
     * Per-flag parameter slots; resetState fills only slot 11, which applyFilter reads as {clip
     * override, scale percent, opacity}.
     */
    static int[][] filterParams;
    private static int activeFlags;
    /**
     * Wall-clock time of the thread's last wake-up; run() measures the next sleep from it and
     * resume() resets it.
     */
    private long lastUpdateTime;

    static {
        cycleLength = 256;
        halfLength = 128;
        wholeLength = 256;
        quarter = 64;
        half = 128;
        threeQuarter = 192;
        fullCycle = 256;
        objectBytesRead = 0;
        utf8 = "UTF-8";
        langEN = "EN";
        langDE = "DE";
        langFR = "FR";
        langIT = "IT";
        langES = "ES";
        langBR = "BR";
        langPT = "PT";
        langJP = "JP";
        langCN = "CN";
        langKR = "KR";
        langRU = "RU";
        langTR = "TR";
        langPL = "PL";
        langCZ = "CZ";
        langNL = "NL";
        stateFlags = 0;
        filterParams = null;
        activeFlags = 0;
    }

    /**
     * Only records references and key maps; the key arrays and the random generator are created in
     * start(), so the key and random helpers need start() to have run.
     */
    public GameEngine2(Object screen, Object manager) {
        instance = this;
        // runState -1 lets start() run its one-time setup, and inFrame true keeps d from running a
        // frame until run() clears it.
        runState = -1;
        inFrame = true;
        screenRef = (a.a.d.c) screen;
        screenManager = (a.a.b.m) manager;
        registerSelf();
        actionKeyMap = new Hashtable<>();
        keyMap = new Hashtable<>();
        // Key codes 48 to 57 are the ASCII digits '0' to '9', 35 is '#' and 42 is '*'; each maps
        // to a keyStates slot. Codes -6 and -7 map to slots 18 and 19, which d reports for one
        // frame per press.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        // actionKeyMap is consulted only after keyMap misses; codes -1 to -5 map to slots 1 to 5,
        // so -5 shares slot 5 with '5' and -1 shares slot 1 with '2'.
        actionKeyMap.put(new Integer(-5), new Integer(5));
        actionKeyMap.put(new Integer(-1), new Integer(1));
        actionKeyMap.put(new Integer(-2), new Integer(2));
        actionKeyMap.put(new Integer(-3), new Integer(3));
        actionKeyMap.put(new Integer(-4), new Integer(4));
        // Both times start at construction, so the first frame's delta covers everything since
        // then, clamped to 1000 ms in d.
        lastTime = System.currentTimeMillis();
        lastUpdateTime = lastTime;
    }

	/**
	 * Reads the offset table for chunkIndex from the stream's current position, so it must run
	 * directly after the chunk's stream is opened, and for chunk 0 directly after openChunk's
	 * header. entries + 1 little-endian ints are stored so entry i spans entryOffsets[i] up to
	 * entryOffsets[i + 1]; 3 entries read 4 offsets, 16 bytes.
	 */
	private static void loadChunk() {
        int entries;
        // The last chunk ends at entryCount. Every other chunk ends where the next one starts.
        if (chunkIndex == (chunkCount - 1)) {
            entries = entryCount - chunkStarts[chunkIndex];
        } else {
            entries = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }

        // allocate the offset table and read it
        entryOffsets = new int[entries + 1];
        for (int i = 0; i < entries + 1; i++) {
            entryOffsets[i] = readByte() & 0xFF | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24);
        }
    }

	/**
	 * Counts every call in totalBytesRead, even at end of stream, where read() gives -1, or on an
	 * exception, where value stays 0, so the count follows bytes requested rather than bytes
	 * received.
	 */
	private static int readByte() {
	    int value = 0;
	    try {
	        value = dataStream.read();
	    } catch (Exception ex) {
	    }
	    totalBytesRead++;
	    return value;
	}

	/**
	 * Java evaluates the left operand first, so the low byte is read first: bytes 0x34 then 0x12
	 * give 0x1234. The result is unsigned, 0 to 65535.
	 */
	private static int readShort() {
	    return readByte() & 0xFF | ((readByte() & 0xFF) << 8);
	}

	/**
	 * Reverse bit-tree decode used for LZMA distances: expo walks the tree from node 1 while each
	 * bit lands at position i, least significant first. With numBits 2 decoding 1 then 0, expo
	 * goes 1, 3, 6 and key is 1.
	 */
	private static int decodeBits(int index, int numBits) {
	    int expo = 1;
	    int key = 0;
	    for (int i = 0; i < numBits; ++i) {
	        int bit = decodeBit(index + expo);
	        expo = expo << 1;
	        expo += bit;
	        key |= bit << i;
	    }
	    return key;
	}

	/**
	 * stringTable stays null until every string is decoded, because getString reads stringTable as soon as
	 * it is set. After this the raw offsets and bytes are dropped.
	 */
	private static void buildStringTable() {
	    String[] temp = new String[stringCount];
	    // getString gives null for zero-length entries and on decode errors, so those slots stay
	    // null in the table.
	    for (int i = 0; i < stringCount; ++i) {
	        temp[i] = getString(i);
	    }
	    stringTable = temp;
	    stringOffsets = null;
	    stringData = null;
	}

	private static void closeRecord() {
	    if (rmsRecord != null) {
	        rmsRecord.dY();
	        rmsRecord = null;
	    }
	}

	/**
	 * XOR leaves the sign bit clear only when both signs match, and zero counts as positive:
	 * sameSign(0, 5) is true, sameSign(-3, 5) is false.
	 */
	static final boolean sameSign(int a, int b) {
	    return (a ^ b) >= 0;
	}

	/**
	 * Returns min when the bounds are equal, otherwise a value from min up to max - 1; min 2 and
	 * max 5 give span 3 and results 2, 3 or 4. random is created in start().
	 */
	static int randomInRange(int min, int max) {
	    int rand;
	    if (max == min) {
	        rand = min;
	    } else {
	        int val = random.nextInt();
	        if (val < 0) val = -val;
	        int span = max - min;
	        rand = min + (val % span);
	    }
	    return rand;
	}

	/**
	 * Returns the direction of (x, y) in 256 steps per turn, 0 along +x, 64 along +y, and 0 for
	 * (0, 0). Each octant divides the smaller magnitude by the larger, scaled by 256, for an
	 * angleTable index of 0 to 256, then mirrors the result. Example: x 3, y -4 takes the x > 0, y
	 * < 0 branch with x < -y, so the ratio is (3 << 8) / 4 = 192 and the result is threeQuarter +
	 * angleTable[192].
	 */
	static int angleOf(int x, int y) {
	    int index = 0;
	    // Built on first use from tangent, which reads cosTable, so loadTables must have run. As
	    // cycleLength is 256, entry i is the first-octant angle whose tangent, scaled by 256,
	    // brackets i.
	    if (angleTable == null) {
	        angleTable = new int[256 + 1];
	        for (int i = 0; i < 256 + 1; ++i) {
	            angleTable[i] = i > 0 ? findIndex(0, quarter, (i << 8) / cycleLength)
	                    : i == 0 ? 0 : findIndex(threeQuarter, fullCycle, (i << 8) / cycleLength);
	        }
	    }
	    if (x == 0) {
	        if (y > 0) {
	            index = quarter;
	        } else if (y != 0) {
	            index = threeQuarter;
	        }
	    } else if (x > 0) {
	        if (y >= 0) {
	            if (x >= y) {
	                int ratio = (y << 8) / x;
	                index = angleTable[ratio];
	            } else {
	                int ratio = (x << 8) / y;
	                index = quarter - angleTable[ratio];
	            }
	        } else {
	            int negY = -y;
	            if (x >= negY) {
	                int ratio = (negY << 8) / x;
	                index = fullCycle - angleTable[ratio];
	            } else {
	                int ratio = (x << 8) / negY;
	                index = threeQuarter + angleTable[ratio];
	            }
	        }
	    } else {
	        int negX = -x;
	        if (y >= 0) {
	            if (negX >= y) {
	                int ratio = (y << 8) / negX;
	                index = half - angleTable[ratio];
	            } else {
	                int ratio = (negX << 8) / y;
	                index = quarter + angleTable[ratio];
	            }
	        } else {
	            int negY = -y;
	            if (negX >= negY) {
	                int ratio = (negY << 8) / negX;
	                index = half + angleTable[ratio];
	            } else {
	                int ratio = (negX << 8) / negY;
	                index = threeQuarter - angleTable[ratio];
	            }
	        }
	    }
	    return index;
	}

	/**
	 * Multiplies two 8.8 fixed-point values, rounding to nearest; the long product avoids overflow
	 * before the shift. Example: 384 (1.5) times 512 (2.0) gives (196608 + 128) >> 8 = 768, i.e.
	 * 3.0.
	 */
	static int mulFixed(int a, int b) {
	    long res = ((long) a * b) + 128L;
	    return (int) (res >> 8);
	}

	/**
	 * Divides two 8.8 values with rounding: the dividend gets one extra bit, 1 is added and the
	 * extra bit is shifted off. Example: 768 (3.0) by 512 (2.0) is (768 << 9) / 512 = 768, plus 1
	 * is 769, halved 384, i.e. 1.5. A b of 0 throws ArithmeticException.
	 */
	static int divFixed(int a, int b) {
	    long res = ((long) a << 8 << 1) / b + 1L;
	    return (int) res >> 1;
	}

	/**
	 * Groups the digits of numbers of 1000 or more in threes with a separator chosen by type;
	 * numbers below 1000, which includes negatives, and unlisted types come back plain. Example:
	 * 1234567 with type 0 builds "567", then ",567", then "234,567", and the last group makes
	 * "1,234,567".
	 */
	static String formatNumber(int number, int type) {
	    String string;
	    if (number >= 1000) {
	        String separator = "";
	        switch (type) {
	            case 0:
	            case 7:
	            case 8:
	            case 9:
	                separator = ",";
	                break;
	            case 1:
	            case 5:
	                separator = ".";
	                break;
	            case 2:
	            case 4:
	            case 6:
	            case 10:
	                // These types leave the separator empty below 10000, so 4321 prints as 4321
	                // while 54321 prints as "54 321" for type 2.
	                if (number >= 10000) {
	                    separator = " ";
	                }
	                break;
	            case 3:
	            case 12:
	            case 13:
	                separator = " ";
	                break;
	            case 11:
	            case 14:
	                if (number >= 10000) {
	                    separator = ".";
	                }
	                break;
	            default:
	                return "" + number;
	        }
	        string = "";
	        int group;
	        if (number % 1000 < 0) {
	            group = -(number % 1000);
	        } else {
	            group = number % 1000;
	        }
	        // Each pass prepends the current group zero-padded to three digits, then takes the
	        // next; the most significant group is prepended unpadded at the end. Example: 1000
	        // with type 0 pads the low group to "000" and finishes as "1,000".
	        int high = number / 1000;
	        while (group != 0 || high != 0) {
	            if (group < 10) {
	                if (group < 0) {
	                    group = -group;
	                }
	                string = "00" + group + string;
	            } else if (group < 100) {
	                if (group < 0) {
	                    group = -group;
	                }
	                string = "0" + group + string;
	            } else {
	                if (group < 0) {
	                    group = -group;
	                }
	                string = group + string;
	            }
	            group = high % 1000;
	            high /= 1000;
	            if (high != 0) {
	                string = separator + string;
	                continue;
	            }
	            if (group != 0) {
	                string = group + separator + string;
	                group = 0;
	            }
	        }
	        return string;
	    }
	    return "" + number;
	}

	/**
	 * Zeroes the snapshot and the counters for all 20 slots; the null check covers the time before
	 * start() and after run() has dropped the arrays.
	 */
	public static void clearKeyStates() {
	    if (keyStates != null && keyCounters != null) {
	        for (int i = 0; i < 20; ++i) {
	            keyStates[i] = 0;
	            keyCounters[i] = 0;
	        }
	    }
	}

	/**
	 * Resetting totalBytesRead to 0 matches the position of the next opened stream, which
	 * seekChunk relies on after reopening.
	 */
	static void closeResource() {
	    if (dataStream != null) {
	        try {
	            dataStream.close();
	        } catch (Exception e) {
	        }
	        dataStream = null;
	    }
	    totalBytesRead = 0;
	}

	/**
	 * Tangent in 8-bit fixed point as cos(quarter - index) / cos(index), sine over cosine; where
	 * the cosine is 0 it returns Integer.MAX_VALUE, which findIndex then treats as larger than any
	 * ratio.
	 */
	private static int tangent(int index) {
	    int value = cosLookup(index);
	    if (value == 0) {
	        return Integer.MAX_VALUE;
	    }
	    return (cosLookup(quarter - index) << 8) / value;
	}

	/**
	 * Clears all flags and the animation clock and gives slot 11 the neutral values {-1, 100, -1}:
	 * no clip override, 100 percent scale and negative opacity, which together make applyFilter
	 * skip its scaling path.
	 */
	static final void resetState() {
	    stateFlags = 0;
	    animTime = 0;
	    filterParams = new int[12][];
	    filterParams[11] = new int[3];
	    filterParams[11][1] = 100;
	    filterParams[11][2] = -1;
	    filterParams[11][0] = -1;
	    activeFlags = 0;
	}

	/**
	 * Most-significant-first bit-tree decode: i starts at 1 as a marker, each bit is appended, and
	 * subtracting 1 << bits removes the marker. With bits 3 decoding 1, 0, 1, i goes 1, 3, 6, 13
	 * and the result is 13 - 8 = 5.
	 */
	private static int decodeBitTree(int index, int bits) {
	    int i = 1;
	    int numDigits = bits;
	    while (numDigits > 0) {
	        i = (i << 1) + decodeBit(i + index);
	        --numDigits;
	    }
	    return i - (1 << bits);
	}

	/**
	 * Counts the requested length in objectBytesRead, not totalBytesRead, so callers reading
	 * dataStream this way must account for the position themselves, as decodeChunk does. Returns
	 * length as requested.
	 */
	private static int readFully(InputStream stream, byte[] buffer, int length) {
	    int offset = 0;
	    int remaining = length;
	    try {
	        while (remaining > 0) {
	            int read = stream.read(buffer, offset, remaining);
	            remaining -= read;
	            offset += read;
	        }
	    } catch (Exception e) {
	    }
	    objectBytesRead += length;
	    return length;
	}

	/**
	 * Same loop as readFully but counted into totalBytesRead, which keeps seekChunk's position
	 * right for skipBytes and uncompressed entries.
	 */
	private static int readFullyFromResource(byte[] buffer, int length) {
	    int offset = 0;
	    int remaining = length;
	    try {
	        while (remaining > 0) {
	            int read = dataStream.read(buffer, offset, remaining);
	            remaining -= read;
	            offset += read;
	        }
	    } catch (Exception e) {
	    }
	    totalBytesRead += length;
	    return length;
	}

	static final a.a.b.r createSprite(int[] data, int x, int y, boolean flag) {
	    return a.a.b.r.b(data, x, y, flag);
	}

	/**
	 * Header byte: the high nibble is the stored element width, bit 3 picks a 16-bit length over
	 * an 8-bit one, and the low three bits pick the result. Base types 0, 1, 2 give byte[],
	 * short[], int[]; higher ones give arrays of arrays of kind baseType & 3, two-dimensional for
	 * width 2 and three-dimensional otherwise, filled by recursion. Any exception gives null.
	 * Example: 0x29 is width 2, 16-bit length, short[] read as 16-bit values.
	 */
	private static Object readObject(InputStream stream) {
	    Object object = null;
	    try {
	        int header = readUnsignedByte(stream);
	        int type = header >> 4;
	        int baseType = header & 7;
	        int length;
	        if ((header & 8) != 0) {
	            length = readShort(stream);
	        } else {
	            length = readUnsignedByte(stream);
	        }
	        switch (baseType) {
	            case 0:
	                object = new byte[length];
	                for (int i = 0; i < length; i++) {
	                    ((byte[]) object)[i] = (byte) readUnsignedByte(stream);
	                }
	                break;
	            case 1:
	                object = new short[length];
	                if (type == 0) {
	                    // Width 0 stores one byte per element and the (byte) cast sign-extends it,
	                    // so 0xFF becomes -1.
	                    for (int i = 0; i < length; i++) {
	                        ((short[]) object)[i] = (byte) readUnsignedByte(stream);
	                    }
	                } else {
	                    for (int i = 0; i < length; i++) {
	                        ((short[]) object)[i] = (short) readShort(stream);
	                    }
	                }
	                break;
	            case 2:
	                object = new int[length];
	                if (type == 0) {
	                    for (int i = 0; i < length; i++) {
	                        ((int[]) object)[i] = (byte) readUnsignedByte(stream);
	                    }
	                } else if (type == 1) {
	                    // Width 1 reads 16 bits and sign-extends through the (short) cast; any
	                    // wider width reads a full little-endian int.
	                    for (int i = 0; i < length; i++) {
	                        ((int[]) object)[i] = (short) readShort(stream);
	                    }
	                } else {
	                    for (int i = 0; i < length; i++) {
	                        ((int[]) object)[i] = readInt(stream);
	                    }
	                }
	                break;
	            default:
	                int objectType = baseType & 3;
	                switch (objectType) {
	                    case 0:
	                        object = type == 2 ? new byte[length][] : new byte[length][][];
	                        break;
	                    case 1:
	                        object = type == 2 ? new short[length][] : new short[length][][];
	                        break;
	                    default:
	                        object = type == 2 ? new int[length][] : new int[length][][];
	                }
	                for (int i = 0; i < length; i++) {
	                    ((Object[]) object)[i] = readObject(stream);
	                }
	                break;
	        }
	    } catch (Exception e) {
	        object = null;
	    }
	    return object;
	}

	static final void setGraphics(a.a.b.q graphics) {
	    if (graphics == null) {
	        painter = frameGraphics;
	    } else {
	        painter = graphics;
	    }
	}

	static final void drawPixels(a.a.b.q graphics, int[] data, int stride, int x, int y, int width, int height,
	                      boolean processAlpha) {
	    graphics.a(data, 0, stride, x, y, width, height, processAlpha);
	}

	/**
	 * Opens the named store, then calls rmsRecord.b(1, ...) when dZ() is above zero and
	 * rmsRecord.e otherwise. An a.a.e.b exception is swallowed and the store is closed either way.
	 */
	static void writeRecord(String name, byte[] data) {
	    int length = data.length;
	    try {
	        openRecord(name);
	        if (rmsRecord.dZ() > 0) {
	            rmsRecord.b(1, data, 0, length);
	        } else {
	            rmsRecord.e(data, 0, length);
	        }
	    } catch (a.a.e.b e) {
	    }
	    closeRecord();
	}

	/**
	 * Copies width by height sprite pixels into AnimationSet's temporary buffer with row stride
	 * width, then lets applyFilter transform, scale or hand them back.
	 */
	static final int[] drawImage(a.a.b.q graphics, a.a.b.r sprite, int x, int y, int width, int height, int mode,
	                      boolean processAlpha, boolean isClipped) {
	    int[] buff = AnimationSet.getTempBuffer(null);
	    sprite.a(buff, 0, width, 0, 0, width, height);
	    return applyFilter(graphics, buff, x, y, width, height, mode, processAlpha, isClipped);
	}

	/**
	 * Returns null when the pixels were drawn here or flag 2048 is clear. Otherwise it returns the
	 * transformed pixels, with imageWidth and imageHeight holding their final size.
	 */
	static final int[] applyFilter(a.a.b.q graphics, int[] buff, int x, int y, int w, int h, int mode, boolean processAlpha,
	                       boolean isClipped) {
	    // Set on every call, so callers can read the size and alpha choice the method ended with.
	    addAlphaChannel = processAlpha;
	    imageWidth = w;
	    imageHeight = h;
	    // Mask 3456 covers bits 7, 8, 10 and 11; with any set, the pixels go through
	    // AnimationSet.transform, and mode bit 4 first swaps w and h so the rest of the method
	    // uses the transformed size.
	    if ((stateFlags & 3456) != 0) {
	        if ((mode & 4) != 0) {
	            imageWidth = h;
	            imageHeight = w;

	            w = imageWidth;
	            h = imageHeight;
	        }
	        buff = AnimationSet.transform(buff, w, h, mode);
	    }
	    int[] buff_d = AnimationSet.getTempBuffer(buff);
	    if ((stateFlags & 2048) != 0) {
	        // filterParams[11][0] overrides isClipped: 1 forces false, 2 forces true, other values
	        // keep the argument.
	        if (filterParams[11][0] == 1) {
	            isClipped = false;
	        } else if (filterParams[11][0] == 2) {
	            isClipped = true;
	        }
	        // The scaling path runs only when the scale is not 100 percent or an opacity of 0 or
	        // more is set; otherwise buff is returned for the caller to draw.
	        if (filterParams[11][1] != 100 || filterParams[11][2] != -1) {
	            int scale = filterParams[11][1];
	            int opacity = filterParams[11][2];
	            int n = buff.length;
	            int i = 0;
	            // Target size is scale percent of the source plus one. Example: w 40, h 20 and
	            // scale 150 give ex 61 and ey 31; batches of baseIndex rows of ex pixels are
	            // filled and drawn.
	            int ex = w * scale / 100 + 1;
	            int ey = scale * h / 100 + 1;
	            // number of scaled rows that fit into the temporary buffer
	            int baseIndex = buff_d.length / ex;
	            int remaining;
	            // Negative opacity copies pixels unchanged and passes the caller's processAlpha;
	            // the three other branches replace or scale alpha and always pass true.
	            if (opacity < 0) {
	                remaining = baseIndex;
	                for (int k = 0; k < ey; ++k) {
	                    // Nearest-neighbour sampling: target row k reads source row k * h / ey and
	                    // column col reads col * w / ex. With the sizes above, k 30 and col 60
	                    // read source row 19, column 39; indexes past buff give transparent 0.
	                    int rowStart = k * h / ey * w;
	                    for (int col = 0; col < ex; ++col) {
	                        int index = rowStart + col * w / ex;
	                        if (index < n) {
	                            buff_d[i++] = buff[index];
	                        } else {
	                            buff_d[i++] = 0;
	                        }
	                    }
	                    // Once baseIndex rows are buffered they are drawn at y, y moves down by
	                    // that many rows, and filling restarts at the buffer start.
	                    if (--remaining == 0) {
	                        drawPixels(graphics, buff_d, ex, x, y, ex, baseIndex, processAlpha);
	                        y += baseIndex;
	                        i = 0;
	                        remaining = baseIndex;
	                    }
	                }
	            } else if (!isClipped && !processAlpha) {
	                // Without clipping or alpha processing, the opacity value becomes the alpha
	                // byte of every pixel, replacing its own.
	                int alpha = opacity << 24;
	                remaining = baseIndex;
	                for (int k = 0; k < ey; ++k) {
	                    int rowStart = k * h / ey * w;
	                    for (int col = 0; col < ex; ++col) {
	                        int index = rowStart + col * w / ex;
	                        if (index < n) {
	                            buff_d[i++] = (buff[index] & 0xFFFFFF) | alpha;
	                        } else {
	                            buff_d[i++] = 0;
	                        }
	                    }
	                    if (--remaining == 0) {
	                        drawPixels(graphics, buff_d, ex, x, y, ex, baseIndex, true);
	                        y += baseIndex;
	                        i = 0;
	                        remaining = baseIndex;
	                    }
	                }
	                processAlpha = true;
	            } else if (!isClipped && processAlpha) {
	                int alpha = opacity << 24;
	                remaining = baseIndex;
	                for (int k = 0; k < ey; ++k) {
	                    int rowStart = k * h / ey * w;
	                    for (int col = 0; col < ex; ++col) {
	                        int index = col * w / ex + rowStart;
	                        if (index < n) {
	                            int pixel = 0xFFFFFF & buff[index];
	                            // With alpha processing, pixels whose RGB is 0xFF00FF become fully
	                            // transparent 0 and all others take the opacity as alpha.
	                            if (pixel != 16711935) {
	                                buff_d[i++] = pixel | alpha;
	                            } else {
	                                buff_d[i++] = 0;
	                            }
	                        } else {
	                            buff_d[i++] = 0;
	                        }
	                    }
	                    if (--remaining == 0) {
	                        drawPixels(graphics, buff_d, ex, x, y, ex, baseIndex, true);
	                        y += baseIndex;
	                        i = 0;
	                        remaining = baseIndex;
	                    }
	                }
	                processAlpha = true;
	            } else {
	                remaining = baseIndex;
	                for (int k = 0; k < ey; ++k) {
	                    int rowStart = k * h / ey * w;
	                    for (int col = 0; col < ex; ++col) {
	                        int index = rowStart + col * w / ex;
	                        if (index < n) {
	                            // Clipped case scales each pixel's own alpha by opacity / 256:
	                            // alpha 200 with opacity 128 gives 200 * 128 >> 8 = 100.
	                            int currentOpacity = ((buff[index] >>> 24) * opacity >> 8 & 0xFF) << 24;
	                            buff_d[i++] = (buff[index] & 0xFFFFFF) | currentOpacity;
	                        } else {
	                            buff_d[i++] = 0;
	                        }
	                    }
	                    if (--remaining == 0) {
	                        drawPixels(graphics, buff_d, ex, x, y, ex, baseIndex, true);
	                        y += baseIndex;
	                        i = 0;
	                        remaining = baseIndex;
	                    }
	                }
	                processAlpha = true;
	            }
	            // Draws the rows left after the last full batch. Example: baseIndex 10 and ey 31
	            // flush three full batches, leave remaining at 9 and draw 10 - 9 = 1 row here.
	            if (remaining != baseIndex) {
	                drawPixels(graphics, buff_d, ex, x, y, ex, baseIndex - remaining, processAlpha);
	            }
	            // Null tells the caller the pixels are already drawn.
	            buff = null;
	        }
	    } else {
	        buff = null;
	    }
	    return buff;
	}

	/**
	 * Past the end of inBuffer it returns 0xFF without advancing, so decodeBit's normalisation
	 * never indexes beyond the array.
	 */
	private static int nextRangeByte() {
	    if (dataPosition == dataLength) {
	        return 0xFF;
	    }
	    return inBuffer[dataPosition++] & 0xFF;
	}

	/**
	 * The suspended flag makes App.onPause run once per pause however often this is called; d and
	 * run() produce no frames while it is set.
	 */
	protected static void suspend() {
	    if (!suspended) {
	        suspended = true;
	        App.onPause();
	    }
	}

	/**
	 * Chunk c holds the entries from chunkStarts[c] up to the next start. Chunk 0 is the file
	 * resourceName itself and chunk n is resourceName + "." + n. Returns the entry length in
	 * bytes, less the flag byte it consumes. entryFlags and compressedChunk describe that entry.
	 */
	private static int seekChunk(int index) {
	    int cur;
	    // Finds the last chunk whose first entry is at or below index: chunkStarts {0, 40, 90}
	    // with index 55 stop at cur 1.
	    for (cur = chunkCount - 1; cur >= 0 && chunkStarts[cur] > index; --cur) {
	    }
	    // Changing chunk always reopens: chunk 0 goes through openChunk, which rereads the header
	    // and chunk 0's offsets, while other chunks open their own file and read its offsets with
	    // loadChunk.
	    if (chunkIndex != cur) {
	        chunkIndex = cur;
	        closeResource();
	        if (chunkIndex == 0) {
	            String name = resourceName;
	            // Clearing resourceName stops openChunk from seeing the name as already open and
	            // skipping its header read.
	            resourceName = null;
	            openChunk(name);
	        } else {
	            String name = resourceName + "." + chunkIndex;
	            dataStream = openResource(name);
	            loadChunk();
	        }
	    } else if (dataStream == null) {
	        if (chunkIndex == 0) {
	            String name = resourceName;
	            resourceName = null;
	            openChunk(name);
	        } else {
	            String name = resourceName + "." + chunkIndex;
	            dataStream = openResource(name);
	        }
	    }
	    int relativeIndex = index - chunkStarts[chunkIndex];
	    int offset = entryOffsets[relativeIndex];
	    int length = entryOffsets[relativeIndex + 1] - entryOffsets[relativeIndex];
	    // The stream only moves forward: an offset behind the current position reopens the file
	    // and skips from 0, one ahead skips the difference. At position 100, offset 160 skips 60
	    // bytes; offset 40 reopens and skips 40.
	    if (totalBytesRead != offset) {
	        if (totalBytesRead > offset) {
	            closeResource();
	            if (chunkIndex == 0) {
	                // Chunk 0 reopens with openResource directly, so its header is skipped as
	                // ordinary bytes and entry offsets act as positions from the start of the
	                // file.
	                dataStream = openResource(resourceName);
	            } else {
	                String name = resourceName + "." + chunkIndex;
	                dataStream = openResource(name);
	            }
	        } else {
	            offset -= totalBytesRead;
	        }
	        skipBytes(offset);
	    }
	    compressedChunk = false;
	    // An empty entry reads no flag byte, leaves compressedChunk false and returns 0.
	    if (length > 0) {
	        entryFlags = readByte() & 0xFF;
	        // A flag byte of 127 or more marks an LZMA-compressed entry. The remainder is kept in
	        // entryFlags.
	        if (entryFlags >= 127) {
	            entryFlags -= 127;
	            compressedChunk = true;
	        }
	        // The returned length no longer counts the flag byte just consumed.
	        length--;
	    }
	    return length;
	}

	/**
	 * Counts only bytes actually delivered; -1 at end of stream is returned uncounted.
	 */
	private static int readUnsignedByte(InputStream stream) throws IOException {
	    int b = stream.read();
	    if (b >= 0) objectBytesRead++;
	    return b;
	}

	static int readIntLE(byte[] data, int index) {
	    return (data[index++] & 0xFF) | ((data[index++] & 0xFF) << 8) |
	           ((data[index++] & 0xFF) << 16) | ((data[index++] & 0xFF) << 24);
	}

	/**
	 * Writes value little-endian and returns the index just past it, so writes can be chained:
	 * 0x01020304 at 0 stores 04 03 02 01 and returns 4.
	 */
	static int writeIntLE(byte[] data, int index, int value) {
	    data[index++] = (byte) value;
	    data[index++] = (byte) (value >>> 8);
	    data[index++] = (byte) (value >>> 16);
	    data[index++] = (byte) (value >> 24);
	    return index;
	}

    /**
     * Intersects the rectangle with the one formed from painter's dO, dP, dN and dM as x, y, width
     * and height, covers it with pixelBuffer, then passes those four values back to setClip.
     * setFillColor must have run first, since pixelBuffer stays null until then; an empty
     * intersection draws nothing.
     */
    public static void drawBuffered(a.a.b.q graphics, int x, int y, int width, int height) {
	    int clipX = painter.dO();
	    int clipY = painter.dP();
	    int clipW = painter.dN();
	    int clipH = painter.dM();
	    int x1 = x > clipX ? x : clipX;
	    int y1 = y > clipY ? y : clipY;
	    int x2 = x + width < clipX + clipW ? x + width : clipX + clipW;
	    int y2 = y + height < clipY + clipH ? y + height : clipY + clipH;
	    int w = x2 - x1;
	    int h = y2 - y1;
	    if (w > 0 && h > 0) {
	        setClip(x1, y1, w, h);
	        // Areas under 256 pixels fit the 256-entry buffer in one call with stride w; 10 by 20
	        // is 200 pixels and is drawn once.
	        if (w * h < 256) {
	            drawPixels(graphics, pixelBuffer, w, x1, y1, w, h, true);
	        } else {
	            // the pixel buffer holds one 16x16 tile
	            x2 = x1 + w;
	            y2 = y1 + h;
	            // Larger areas repeat the 16 by 16 buffer in columns from x1 and rows from y1; the
	            // last column and row may reach past x2 and y2, beyond the rectangle passed to
	            // setClip above.
	            while (x1 < x2) {
	                for (int j = y1; j < y2; j += 16) {
	                    drawPixels(graphics, pixelBuffer, 16, x1, j, 16, 16, true);
	                }
	                x1 += 16;
	            }
	        }
	        setClip(clipX, clipY, clipW, clipH);
	    }
	}

    /**
     * Replaces the string table with the strings stored in entry 0 of the named file. Old strings
     * are released first and stringTable stays null until buildStringTable, so getString reads the
     * raw offsets meanwhile; the stream is closed before the table is built.
     */
    static void loadStrings(String name, int binary) {
	    if (stringTable != null) {
	        for (int i = 0; i < stringCount; i++) {
	            stringTable[i] = null;
	        }
	        stringTable = null;
	    }
	    stringOffsets = null;
	    stringData = null;
	    stringCount = 0;
	    openChunk(name);
	    seekChunk(0);
	    if (compressedChunk) {
	        // decodeChunk seeks entry 0 again, which reopens the stream because the flag byte
	        // already read puts totalBytesRead one past the entry offset.
	        byte[] data = decodeChunk(0);
	        readStrings(new ByteArrayInputStream(data));
	    } else {
	        readStrings(dataStream);
	    }
	    closeResource();
	    buildStringTable();
	}

	/**
	 * Angles use 256 steps per turn. The mask folds any angle into 0..255, and the table covers
	 * one quadrant inclusive, so it needs 65 entries. Example: 200 reads cosTable[56].
	 */
	static int cosLookup(int angle) {
	    int abs = angle < 0 ? -angle : angle;
	    int index = fullCycle - 1 & abs;
	    int value;
	    if (index <= quarter) {
	        value = cosTable[index];
	    } else if (index < half) {
	        value = -cosTable[half - index];
	    } else if (index <= threeQuarter) {
	        value = -cosTable[index - half];
	    } else {
	        value = cosTable[fullCycle - index];
	    }
	    return value;
	}

	/**
	 * Each branch shifts value right by an even 2k bits and scales the table entry by 2^(k - 4),
	 * matching sqrt(v) = 2^k * sqrt(v >> 2k) when entries hold 16 times the root of their index.
	 * Example: 1000000 is at least 262144 and below 1048576, so it returns sqrtTable[244] << 2.
	 * Negative input returns 0.
	 */
	static int sqrt(int value) {
	    return value >= 65536
	            ? value >= 16777216
	            ? value >= 268435456 ? value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7
	            : value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5
	            : value >= 1048576 ? value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3
	            : value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1
	            : value >= 256
	            ? value >= 4096 ? value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1
	            : value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3
	            : value >= 0 ? sqrtTable[value] >> 4 : 0;
	}

	/**
	 * Rounds an 8.8 value to the nearest integer with halves going up: 384 (1.5) gives 2, and -384
	 * gives -1 because the shift floors.
	 */
	static final int roundFixed(int value) {
	    return value + 128 >> 8;
	}

	/**
	 * keyMap wins over actionKeyMap, and any unmapped code falls to slot 0, so all unknown keys
	 * share that slot.
	 */
	private static byte keyIndex(int keyCode) {
	    Integer key = new Integer(keyCode);
	    Integer mapped = (Integer) keyMap.get(key);
	    byte index;
	    if (mapped != null) {
	        index = mapped.byteValue();
	    } else {
	        Integer action = (Integer) actionKeyMap.get(key);
	        index = action != null ? action.byteValue() : 0;
	    }
	    return index;
	}

	/**
	 * True in every frame the key's snapshot is positive, which ends with the first frame after
	 * release.
	 */
	public static boolean isKeyDown(int index) {
	    return keyStates[index] > 0;
	}

	/**
	 * True only in the first frame a press is seen, when the snapshot is exactly 1.
	 */
	public static boolean isKeyPressed(int index) {
	    return keyStates[index] == 1;
	}

	/**
	 * Plain entries are parsed straight from dataStream and the bytes readObject consumed are
	 * added to totalBytesRead; compressed ones are decoded to a byte array first, and decodeChunk
	 * advances the position itself.
	 */
	static Object readObjectAt(int index) {
	    seekChunk(index);
	    objectBytesRead = 0;
	    Object retVal;
	    if (compressedChunk) {
	        byte[] data = decodeChunk(index);
	        retVal = readObject(new ByteArrayInputStream(data));
	    } else {
	        retVal = readObject(dataStream);
	        totalBytesRead += objectBytesRead;
	    }
	    return retVal;
	}

	/**
	 * Uses the built table when present; otherwise decodes entry index from stringData, with
	 * decodeUtf8 when utf8 is "UTF-8" and the platform decoder for any other encoding. Zero-length
	 * entries and any exception give null.
	 */
	static String getString(int index) {
	    String str = null;
	    if (stringTable != null) {
	        str = stringTable[index];
	    } else {
	        try {
	            int size = stringOffsets[index + 1] - stringOffsets[index];
	            if (size != 0) {
	                if (!utf8.equals("UTF-8")) {
	                    str = new String(stringData, stringOffsets[index], size, utf8);
	                } else {
	                    str = decodeUtf8(stringData, stringOffsets[index], size);
	                }
	            }
	        } catch (Exception e) {
	        }
	    }
	    return str;
	}

    /**
     * Fills the 256-entry pixelBuffer used by drawBuffered with one colour, creating it on first
     * use and skipping the refill when the colour is unchanged.
     */
    public static void setFillColor(int color) {
	    int i = 256;
	    if (color != fillColor || pixelBuffer == null) {
	        fillColor = color;
	        if (pixelBuffer == null) {
	            pixelBuffer = new int[256];
	        }
	        while (i > 0) {
	            pixelBuffer[--i] = color;
	        }
	    }
	}

	static final void setStateFlag(int flag) {
	    // Bits 0..4 are mirrored into activeFlags. A flag of mask 639 clears the others in it.
	    stateFlags |= 1 << flag;
	    // 639 covers bits 0 to 6 and 9, and -640 is its complement, so setStateFlag(3) on flags
	    // 0b10 leaves 0b1000: bit 1 is cleared, bit 3 kept, bits outside the group untouched.
	    if ((1 << flag & 639) != 0) {
	        stateFlags &= -640 | 1 << flag;
	    }
	    if ((1 << flag & 31) != 0) {
	        activeFlags |= (1 << flag);
	    }
	}

	static final void clearStateFlag(int flag) {
	    // -1 ^ bit is the complement of that bit, so only this flag is cleared, in stateFlags and,
	    // for flags 0 to 4, in activeFlags.
	    stateFlags &= -1 ^ (1 << flag);
	    if ((1 << flag & 31) != 0) {
	        activeFlags &= -1 ^ (1 << flag);
	    }
	}

	static final void advanceAnim(int step) {
	    animTime += step;
	}

	/**
	 * Weighted sum for computeOffset: g, h and k are the three control coordinates and m, l and n
	 * their weights, with the middle one doubled. The weights add up to 65536, so the division
	 * yields a plain coordinate.
	 */
	private static final int bezierSum(int g, int h, int k, int l, int m, int n) {
	    int color = g * m + (h << 1) * l + k * n;
	    color /= 65536;
	    return color;
	}

	private static int readShort(InputStream stream) throws IOException {
	    return readUnsignedByte(stream) & 0xFF | ((readUnsignedByte(stream) & 0xFF) << 8);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars; a byte that starts none of
	 * them, or a truncated sequence, makes the whole result an empty string. The char array is
	 * sized for one char per byte, the most possible.
	 */
	private static String decodeUtf8(byte[] src, int offset, int bytesCount) {
	    char[] chars = new char[bytesCount];
	    int code = offset + bytesCount;
	    int p = offset;
	    int c = 0;
	    while (p < code) {
	        if ((src[p] & 128) == 0) {
	            chars[c++] = (char) src[p];
	            ++p;
	            continue;
	        }
	        // The three-byte test comes first because a lead byte 1110xxxx also passes the
	        // two-byte mask. Example: C3 A9 decodes as (3 << 6) | 0x29 = 233, 'é'.
	        if ((src[p] & 224) == 224 && p + 2 < code && (src[p + 1] & 192) == 128 && (src[p + 2] & 192) == 128) {
	            chars[c++] = (char) ((src[p] & 15) << 12 | (src[p + 1] & 63) << 6 | (src[p + 2] & 63));
	            p += 3;
	            continue;
	        }
	        if ((src[p] & 192) == 192 && p + 1 < code && (src[p + 1] & 192) == 128) {
	            chars[c++] = (char) ((src[p] & 31) << 6 | (src[p + 1] & 63));
	            p += 2;
	            continue;
	        }
	        return "";
	    }
	    return new String(chars, 0, c);
	}

	/**
	 * Evaluates a quadratic Bezier curve through A, B and C at pos / 256, pos from 0 to 256,
	 * leaving the point in offsetX and offsetY. Example: pos 128 gives weights 16384, 2 * 16384
	 * and 16384, so A 0, B 100, C 200 yield 6553600 / 65536 = 100.
	 */
	static void computeOffset(int ax, int ay, int bx, int by, int cx, int cy, int pos) {
	    int pos2 = pos * pos;
	    int pos1 = cycleLength - pos;
	    int pos1sq = pos1 * pos1;
	    int pos1x2 = pos1 * pos;
	    offsetX = bezierSum(ax, bx, cx, pos1x2, pos1sq, pos2);
	    offsetY = bezierSum(ay, by, cy, pos1x2, pos1sq, pos2);
	}

	static final boolean hasFilter() {
	    return (stateFlags & 2048) != 0;
	}

	// finds the index in [start, end) whose table ratio brackets value
	private static int findIndex(int start, int end, int value) {
	    int i = start;
	    while (i < end) {
	        if (tangent(i) <= value && value < tangent(i + 1)) {
	            return i;
	        }
	        ++i;
	    }
	    // When no step brackets value, the result is quarter for ranges touching quarter,
	    // threeQuarter for ranges touching threeQuarter, else 0; angleOf searches 0 to quarter, so
	    // ratios beyond every tangent map to quarter.
	    if (start != quarter && end != quarter) {
	        if (start != threeQuarter && end != threeQuarter) {
	            i = 0;
	        } else {
	            i = threeQuarter;
	        }
	    } else {
	        i = quarter;
	    }
	    return i;
	}

	/**
	 * Little-endian 32-bit read, low byte first, each byte counted in objectBytesRead.
	 */
	private static int readInt(InputStream stream) throws IOException {
	    return readUnsignedByte(stream) & 0xFF |
	           ((readUnsignedByte(stream) & 0xFF) << 8) |
	           ((readUnsignedByte(stream) & 0xFF) << 16) |
	           ((readUnsignedByte(stream) & 0xFF) << 24);
	}

	/**
	 * Draws one line per pixel across the rectangle, interpolating red, green and blue separately
	 * in 16.16 fixed point; orientations 4 and 8 draw columns, 16 and 32 rows, other values draw
	 * nothing. The first line gets startColor and the last stops one step short of endColor: width
	 * 4 with red 0 to 255 steps by 63.75, giving 0, 63, 127 and 191. Alpha is ignored.
	 */
	public static void drawGradient(int x, int y, int width, int height, int startColor, int endColor, int orientation) {
	    int r1 = (startColor >> 16) & 255;
	    int g1 = (startColor >> 8) & 255;
	    int b1 = startColor & 255;
	    int rDiff = ((endColor >> 16) & 255) - r1;
	    int gDiff = ((endColor >> 8) & 255) - g1;
	    int bDiff = (endColor & 255) - b1;
	    int xEnd = x + width;
	    int yEnd = y + height;
	    int currentR = r1 << 16;
	    int currentG = g1 << 16;
	    int currentB = b1 << 16;

	    if (orientation == 4) {
	        // vertical lines from right to left
	        int totalWidth = xEnd - x;
	        int stepR = (rDiff << 16) / totalWidth;
	        int stepG = (gDiff << 16) / totalWidth;
	        int stepB = (bDiff << 16) / totalWidth;
	        for (int i = xEnd - 1; i >= x; i--) {
	            setRgb(currentR >> 16, currentG >> 16, currentB >> 16);
	            drawLine(i, y, i, yEnd);
	            currentR += stepR;
	            currentG += stepG;
	            currentB += stepB;
	        }
	    } else if (orientation == 8) {
	        // vertical lines from left to right
	        int totalWidth = xEnd - x;
	        int stepR = (rDiff << 16) / totalWidth;
	        int stepG = (gDiff << 16) / totalWidth;
	        int stepB = (bDiff << 16) / totalWidth;
	        for (int i = x; i < xEnd; i++) {
	            setRgb(currentR >> 16, currentG >> 16, currentB >> 16);
	            drawLine(i, y, i, yEnd);
	            currentR += stepR;
	            currentG += stepG;
	            currentB += stepB;
	        }
	    } else if (orientation == 16) {
	        // horizontal lines from bottom to top
	        int totalHeight = yEnd - y;
	        int stepR = (rDiff << 16) / totalHeight;
	        int stepG = (gDiff << 16) / totalHeight;
	        int stepB = (bDiff << 16) / totalHeight;
	        for (int i = yEnd - 1; i >= y; i--) {
	            setRgb(currentR >> 16, currentG >> 16, currentB >> 16);
	            drawLine(x, i, xEnd, i);
	            currentR += stepR;
	            currentG += stepG;
	            currentB += stepB;
	        }
	    } else if (orientation == 32) {
	        // horizontal lines from top to bottom
	        int totalHeight = yEnd - y;
	        int stepR = (rDiff << 16) / totalHeight;
	        int stepG = (gDiff << 16) / totalHeight;
	        int stepB = (bDiff << 16) / totalHeight;
	        for (int i = y; i < yEnd; i++) {
	            setRgb(currentR >> 16, currentG >> 16, currentB >> 16);
	            drawLine(x, i, xEnd, i);
	            currentR += stepR;
	            currentG += stepG;
	            currentB += stepB;
	        }
	    }
	}

	/**
	 * LZMA length decoding: a first choice bit picks 0 to 7 from a 3-bit tree per posState, a
	 * second picks 8 to 15 from another per-posState tree, otherwise 16 to 271 come from one
	 * shared 8-bit tree. Callers add 2, so matches span 2 to 273 bytes; index is 818 for new
	 * matches and 1332 for repeats.
	 */
	private static int decodeMatchLength(int index, int lenState) {
	    if (decodeBit(index) == 0) {
	        return decodeBitTree(index + 2 + (lenState << 3), 3);
	    }
	    if (decodeBit(index + 1) == 0) {
	        return 8 + decodeBitTree(130 + index + (lenState << 3), 3);
	    }
	    return 16 + decodeBitTree(258 + index, 8);
	}

	/**
	 * Layout: a string count, then count ending offsets as little-endian ints, then the bytes;
	 * stringOffsets[0] stays 0. Example: count 2 with offsets 5 and 9 gives strings of 5 and 4
	 * bytes in 9 data bytes, and the return value, the bytes consumed, is 9 + 4 * 3 = 21.
	 */
	private static int readStrings(InputStream stream) {
	    try {
	        stringCount = readInt(stream);
	        stringOffsets = new int[stringCount + 1];
	        for (int i = 1; i < stringCount + 1; i++) {
	            stringOffsets[i] = readInt(stream);
	        }
	        stringData = new byte[stringOffsets[stringCount]];
	        readFully(stream, stringData, stringData.length);
	    } catch (Exception e) {
	    }
	    return stringData.length + ((stringCount + 1) << 2);
	}

	private static InputStream openResource(String name) {
	    "".getClass();
	    return ResourceLoader.getResourceAsStream(name);
	}

	// LZMA-compressed chunks start with a 13-byte header: properties byte at 0, unpacked size in bytes 5..8
	static byte[] decodeChunk(int index) {
	    // bufferSize excludes the flag byte: the 13-byte header plus compressed payload, or the
	    // raw bytes of a plain entry.
	    int bufferSize = seekChunk(index);
	    byte[] buff;
	    if (compressedChunk) {
	        // buff stays null if decoding throws.
	        buff = null;
	        try {
	            InputStream stream = dataStream;
	            byte[] header = new byte[13];
	            byte[] data = new byte[bufferSize - 13];
	            readFully(stream, header, 13);
	            readFully(stream, data, bufferSize - 13);
	            int[] b = new int[5];
	            for (int i = 0; i < 5; i++) {
	                b[i] = header[i] & 255;
	            }
	            int newSize = 0;
	            for (int i = 0; i < 4; ++i) {
	                // Assembled low byte first; bytes 9 to 12 are read but not used, and outBuffer
	                // is sized by this value alone.
	                newSize = ((header[i + 5] & 255) << (i << 3)) + newSize;
	            }
	            int prop0 = b[0];
	            // The properties byte packs (pb * 5 + lp) * 9 + lc; 93 gives pb 2, lp 0 and lc 3.
	            int pb = prop0 / 45;
	            int rest = prop0 % 45;
	            int lp = rest / 9;
	            int lc = rest % 9;
	            outBuffer = new byte[newSize];
	            // The first 1846 entries are the fixed models and the literal coders follow with
	            // 768 per context; + binds tighter than <<, so lc 3 and lp 0 give 768 * 8 + 1846 =
	            // 7990 entries.
	            probabilities = new short[(768 << lc + lp) + 1846];
	            int inCY = data.length;
	            int num = (768 << lc + lp) + 1846;
	            short[] prob = probabilities;
	            int state = 0;
	            int rep0 = 1;
	            int rep1 = 1;
	            int rep2 = 1;
	            int rep3 = 1;
	            int posStateMask = (1 << pb) - 1;
	            int lpMask = (1 << lp) - 1;
	            for (int i = 0; i < num; i++) {
	                // 1024 is half of the 11-bit scale 2048, an even chance for every bit.
	                prob[i] = 1024;
	            }
	            inBuffer = data;
	            dataLength = inCY;
	            dataPosition = 0;
	            decoderCode = 0L;
	            decoderRange = 4294967295L;
	            for (int i = 0; i < 5; ++i) {
	                decoderCode = decoderCode << 8 | nextRangeByte();
	            }
	            int pos = 0;
	            int lastByte = 0;
	            int afterMatch = 0;
	            while (pos < newSize) {
	                // Model layout: is-match at 0 (16 per state), is-rep at 192, rep choices at
	                // 204, 216 and 228, rep0-long at 240, distance slots at 432, short-distance
	                // trees at 688, align bits at 802, lengths at 818 and 1332, literals from
	                // 1846.
	                int posState = pos & posStateMask;
	                if (decodeBit((state << 4) + posState) == 0) {
	                    // literal
	                    int literalBase = (((lastByte & 0xFF) >> 8 - lc) + ((pos & lpMask) << lc)) * 768 + 1846;
	                    // literalBase picks a 768-entry coder from the top lc bits of the previous
	                    // byte and the low lp bits of pos; lc 3, lp 0 and a previous byte 0xE0
	                    // give context 7 and base 7222. After a literal the state drops to 0 from
	                    // below 4, by 3 from 4 to 9, and by 6 above.
	                    state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
	                    // Right after a match the literal is decoded against the byte rep0 back,
	                    // using the coder at offset 256 or 512 chosen by that byte's bits until
	                    // the first differing bit, after which the plain coder finishes the byte.
	                    if (afterMatch != 0) {
	                        byte matchByte = outBuffer[pos - rep0];
	                        int symbol = 1;
	                        do {
	                            int matchBit = matchByte >> 7 & 1;
	                            matchByte <<= 1;
	                            int bit = decodeBit((matchBit + 1 << 8) + literalBase + symbol);
	                            symbol = symbol << 1 | bit;
	                            if (matchBit != bit) {
	                                for (; symbol < 256; symbol = decodeBit(symbol + literalBase) | symbol << 1) {
	                                }
	                                break;
	                            }
	                        } while (symbol < 256);
	                        lastByte = symbol & 0xFF;
	                        afterMatch = 0;
	                    } else {
	                        int symbol = 1;
	                        do {
	                            int shifted = symbol << 1;
	                            symbol = decodeBit(symbol + literalBase) | shifted;
	                        } while (symbol < 256);
	                        lastByte = symbol & 0xFF;
	                    }
	                    outBuffer[pos] = (byte) lastByte;
	                    pos++;
	                    continue;
	                }
	                int prevRep;
	                int length;
	                if (decodeBit(state + 192) == 1) {
	                    // repeated match
	                    if (decodeBit(state + 204) == 0) {
	                        // A zero rep0-long bit means a single byte copied from rep0 back, with
	                        // no length field.
	                        if (decodeBit((state << 4) + 240 + posState) == 0) {
	                            state = state < 7 ? 9 : 11;
	                            lastByte = outBuffer[pos - rep0] & 0xFF;
	                            outBuffer[pos] = (byte) lastByte;
	                            pos++;
	                            afterMatch = 1;
	                            continue;
	                        }
	                        // Each rep branch arranges the distances so that the shared tail after
	                        // the copy (rep2 = rep1, rep1 = prevRep) leaves the used one in rep0
	                        // and the rest in recent order. Choosing rep2 turns (r0, r1, r2, r3)
	                        // into (r2, r0, r1, r3); a long rep0 match leaves all four unchanged.
	                        prevRep = rep1;
	                        rep1 = rep2;
	                    } else {
	                        if (decodeBit(state + 216) != 0) {
	                            if (decodeBit(state + 228) == 0) {
	                                int tmp = rep3;
	                                rep3 = rep2;
	                                rep2 = tmp;
	                            }
	                            int tmp = rep2;
	                            rep2 = rep1;
	                            rep1 = rep3;
	                            rep3 = tmp;
	                        }
	                        prevRep = rep0;
	                        rep0 = rep1;
	                        rep1 = rep2;
	                    }
	                    length = decodeMatchLength(1332, posState);
	                    state = state < 7 ? 8 : 11;
	                } else {
	                    // new match
	                    state = state < 7 ? 7 : 10;
	                    length = decodeMatchLength(818, posState);
	                    // The 6-bit distance slot uses one 64-entry tree per length, lengths above
	                    // 3 sharing the last; slots 0 to 3 are distances themselves.
	                    int distance = decodeBitTree(((length < 4 ? length : 3) << 6) + 432, 6);
	                    if (distance >= 4) {
	                        // For slot 4 and up, base is (2 | low slot bit) shifted by slot / 2 -
	                        // 1 direct bits. Slot 9 has 3 direct bits and base 24, so the reverse
	                        // tree at 24 + 688 - 10 = 702 adds 0 to 7 for distances 24 to 31.
	                        int numDirectBits = (distance >> 1) - 1;
	                        int base = (distance & 1 | 2) << numDirectBits;
	                        if (distance < 14) {
	                            distance = decodeBits(base + 688 - distance - 1, numDirectBits) + base;
	                        } else {
	                            // From slot 14 the upper direct bits are read at a fixed even
	                            // chance by halving the range, and the last four come from the
	                            // align tree at 802.
	                            long range = decoderRange;
	                            long code = decoderCode;
	                            int direct = 0;
	                            for (int i = numDirectBits - 4; i > 0; i--) {
	                                range >>= 1;
	                                direct <<= 1;
	                                if (code >= range) {
	                                    code -= range;
	                                    direct |= 1;
	                                }
	                                if (range < 16777216L) {
	                                    range <<= 8;
	                                    code = code << 8 | nextRangeByte();
	                                }
	                            }
	                            decoderRange = range;
	                            decoderCode = code;
	                            distance = (direct << 4) + base + decodeBits(802, 4);
	                        }
	                    }
	                    distance++;
	                    prevRep = rep0;
	                    rep0 = distance;
	                    rep3 = rep2;
	                }
	                // Copying byte by byte allows a distance shorter than the length, which
	                // repeats the last rep0 bytes; the copy also stops at newSize.
	                length += 2;
	                int next;
	                while (true) {
	                    lastByte = outBuffer[pos - rep0] & 0xFF;
	                    next = pos + 1;
	                    outBuffer[pos] = (byte) lastByte;
	                    if (--length <= 0 || next >= newSize) {
	                        break;
	                    }
	                    pos = next;
	                }
	                pos = next;
	                rep2 = rep1;
	                rep1 = prevRep;
	                afterMatch = 1;
	            }
	            probabilities = null;
	            inBuffer = null;
	            // Header and payload were read through readFully, which does not count into
	            // totalBytesRead, so the whole entry is added here to keep seekChunk's position
	            // right.
	            totalBytesRead += bufferSize;
	            buff = outBuffer;
	            outBuffer = null;
	        } catch (Exception e) {
	        }
	    } else {
	        // Plain entries are returned as raw bytes, counted by readFullyFromResource.
	        buff = new byte[bufferSize];
	        readFullyFromResource(buff, buff.length);
	    }
	    return buff;
	}

	/**
	 * Maps 0 to 14 to two-letter language codes in a fixed order and any other index to null.
	 */
	static String getLanguageCode(int index) {
	    String languageCode;
	    switch (index) {
	        case 0:
	            languageCode = langEN;
	            break;
	        case 1:
	            languageCode = langDE;
	            break;
	        case 2:
	            languageCode = langFR;
	            break;
	        case 3:
	            languageCode = langIT;
	            break;
	        case 4:
	            languageCode = langES;
	            break;
	        case 5:
	            languageCode = langBR;
	            break;
	        case 6:
	            languageCode = langPT;
	            break;
	        case 7:
	            languageCode = langJP;
	            break;
	        case 8:
	            languageCode = langCN;
	            break;
	        case 9:
	            languageCode = langKR;
	            break;
	        case 10:
	            languageCode = langRU;
	            break;
	        case 11:
	            languageCode = langTR;
	            break;
	        case 12:
	            languageCode = langPL;
	            break;
	        case 13:
	            languageCode = langCZ;
	            break;
	        case 14:
	            languageCode = langNL;
	            break;
	        default:
	            languageCode = null;
	            break;
	    }
	    return languageCode;
	}

	/**
	 * cosLookup, sqrt and angleOf all depend on these two tables, so this must run
	 * first.
	 */
	static void loadTables(String file) {
	    openChunk(file);
	    // readObjectAt returns Object, so entries 0 and 1 must decode as int arrays for these
	    // casts.
	    cosTable = (int[]) readObjectAt(0);
	    sqrtTable = (int[]) readObjectAt(1);
	    closeResource();
	}

	/**
	 * Moves the stream forward by reading into a 256-byte scratch array, each read counted into
	 * totalBytesRead; 600 bytes are read as 256, 256 and 88.
	 */
	private static void skipBytes(int bytes) {
	    if (bytes != 0) {
	        if (skipBuffer == null) {
	            skipBuffer = new byte[256];
	        }
	        for (; bytes > 256; bytes -= 256) {
	            readFullyFromResource(skipBuffer, 256);
	        }
	        if (bytes > 0) {
	            readFullyFromResource(skipBuffer, bytes);
	        }
	    }
	}

	/**
	 * Does nothing when the same name is already open, so the chunk header and first offset table
	 * are read only once per file. The header is little-endian shorts: entryCount, chunkCount,
	 * then one start index per chunk.
	 */
	static void openChunk(String name) {
	    // Header reads go through readByte, so totalBytesRead ends just after chunk 0's offset
	    // table, which seekChunk then skips from.
	    if (resourceName == null || name.compareTo(resourceName) != 0) {
	        closeResource();
	        resourceName = name;
	        dataStream = openResource(name);
	        entryCount = (short) readShort();
	        chunkCount = (short) readShort();
	        chunkStarts = new short[chunkCount];
	        for (int i = 0; i < chunkCount; ++i) {
	            chunkStarts[i] = (short) readShort();
	        }
	        chunkIndex = 0;
	        loadChunk();
	    }
	}

	private static void openRecord(String name) throws a.a.e.d {
	    rmsRecord = a.a.e.a_2.b(name, true);
	}

	static byte[] loadRecordBytes(String name) {
	    return readRecord(name);
	}

	static final void setClip(int a, int b, int c, int d) {
	    painter.s(a, b, c, d);
	}

	/**
	 * result stays null when dZ() is not above zero or an a.a.e.b exception is thrown; the store
	 * is closed in every case.
	 */
	static byte[] readRecord(String name) {
	    byte[] result = null;
	    try {
	        openRecord(name);
	        if (rmsRecord.dZ() > 0) {
	            result = rmsRecord.bD(1);
	        }
	    } catch (a.a.e.b e) {
	        new StringBuffer("ERROR! Failed reading from RMS: ").append(e);
	    }
	    closeRecord();
	    return result;
	}

	static final void drawLine(int a, int b, int c, int d) {
	    painter.p(a, b, c, d);
	}

	/**
	 * -16777216 is 0xFF000000, so every colour set here is fully opaque; r, g and b must already
	 * be 0 to 255.
	 */
	private static void setRgb(int r, int g, int b) {
	    painter.setColor(-16777216 | (r << 16) | (g << 8) | b);
	}

	static final void drawRect(int a, int b, int c, int d) {
	    painter.r(a, b, c, d);
	}

	static final void fillRect(int a, int b, int c, int d) {
	    painter.q(a, b, c, d);
	}

	/**
	 * Binary range decoding with an adaptive 11-bit probability of 0: bound splits the range in
	 * that proportion, a 0 moves the probability 1/32 of the way toward 2048, a 1 lowers it by
	 * 1/32 of itself, and below 2^24 one byte is shifted in. Probability 1024 with range
	 * 0xFFFFFFFF gives bound 2097151 * 1024 = 2147482624, about half; a 0 then raises it to 1056.
	 */
	private static int decodeBit(int index) {
	    long bound = (decoderRange >> 11) * probabilities[index];
	    int bit;
	    if (decoderCode < bound) {
	        decoderRange = bound;
	        probabilities[index] += 2048 - probabilities[index] >> 5;
	        if (decoderRange < 16777216L) {
	            decoderCode = decoderCode << 8 | nextRangeByte();
	            decoderRange <<= 8;
	        }
	        bit = 0;
	    } else {
	        decoderRange -= bound;
	        decoderCode -= bound;
	        probabilities[index] -= probabilities[index] >> 5;
	        if (decoderRange < 16777216L) {
	            decoderCode = decoderCode << 8 | nextRangeByte();
	            decoderRange <<= 8;
	        }
	        bit = 1;
	    }
	    return bit;
	}

	private void registerSelf() {
	    if (screenManager.dI() != this) {
	        screenManager.a(this);
	    }
	}

	/**
	 * Stores the size passed in; start() resets both to 480 by 800 on its setup run.
	 */
	@Override
	public final void I(int width, int height) {
	    screenWidth = width;
	    screenHeight = height;
	}

	/**
	 * Acts only after suspend(): setting frameStartTime, lastTime and lastUpdateTime to now keeps
	 * the paused time out of the next frameDelta and out of run()'s sleep, and clearing keys drops
	 * input from before the pause.
	 */
	protected final void resume() {
	    if (suspended) {
	        long currentTime = System.currentTimeMillis();
	        frameStartTime = currentTime;
	        lastTime = currentTime;
	        lastUpdateTime = currentTime;
	        suspended = false;
	        registerSelf();
	        frameBusy = true;
	        // With no frame in progress, dA() is called at once.
	        if (!inFrame) {
	            dA();
	        }
	        clearKeyStates();
	    }
	}

	abstract void update();

	/**
	 * Sets up while runState is -1: the key arrays, a time-seeded Random and the thread running
	 * run(). Calls while the loop runs do nothing.
	 */
	protected final void start() {
	    if (runState < 0) {
	        screenWidth = 480;
	        screenHeight = 800;
	        keyStates = new byte[20];
	        keyCounters = new byte[20];
	        long seed = System.currentTimeMillis();
	        if (random == null) {
	            random = new Random(seed);
	        } else {
	            random.setSeed(seed);
	        }
	        runState = 0;
	        new Thread(this).start();
	    }
	}

	/**
	 * Press: a counter of 0 or less becomes 1; a positive counter, a key already held, is left
	 * alone, so repeated press events do not restart it.
	 */
	@Override
	protected void bh(int keyCode) {
	    byte index = keyIndex(keyCode);
	    if (keyCounters[index] <= 0) {
	        if (keyCounters[index] < 0) {
	            keyCounters[index] = 0;
	        }
	        if (keyCounters[index] < 126) {
	            keyCounters[index]++;
	        }
	    }
	}

	/**
	 * Release: a positive hold count is negated so the next snapshot is negative and d then clears
	 * it; a key held through two frames has counter 3 and becomes -3.
	 */
	@Override
	protected void bi(int keyCode) {
	    byte index = keyIndex(keyCode);
	    if (keyCounters[index] > 0) {
	        keyCounters[index] = (byte) (-keyCounters[index]);
	    }
	}

	@Override
	public void cC() {
	    suspend();
	}

	@Override
	public void cD() {
	    resume();
	}

	/**
	 * Runs one frame when not suspended and none is in progress: snapshots key counters, updates
	 * timers, then calls update() with painter set to this graphics. inFrame blocks nested or
	 * repeated entry until the frame finishes.
	 */
	@Override
	public final void d(a.a.b.q graphics) {
	    if (!suspended && !inFrame) {
	        inFrame = true;
	        // Snapshot first, then advance: held counters grow by 1 up to 126, which keeps the
	        // byte from overflowing, and negative ones return to 0. Slots 18 and 19 are negated
	        // after growing, so they read as down for one frame per press. A held key gives
	        // snapshots 1, 2, 3 over three frames.
	        for (int i = 0; i < 20; ++i) {
	            keyStates[i] = keyCounters[i];
	            if (keyCounters[i] == 0) {
	                continue;
	            }
	            if (keyCounters[i] < 0) {
	                keyCounters[i] = 0;
	            } else if (keyCounters[i] < 126) {
	                keyCounters[i]++;
	                if (i >= 18) {
	                    keyCounters[i] = (byte) (-keyCounters[i]);
	                }
	            }
	        }
	        // During a pause period input is cleared after the snapshot, so update() sees no keys.
	        if (pauseTimer > 0) {
	            if (pauseTimer != Integer.MAX_VALUE) {
	                pauseTimer -= frameDelta;
	            }
	            clearKeyStates();
	        }
	        frameStartTime = System.currentTimeMillis();
	        // frameDelta is the wall-clock gap since the last frame, clamped to 0 to 1000 ms; a
	        // 1500 ms stall counts as 1000.
	        frameDelta = (int) (frameStartTime - lastTime);
	        if (frameDelta < 0) {
	            frameDelta = 0;
	        }
	        if (frameDelta > 1000) {
	            frameDelta = 1000;
	        }
	        lastTime = frameStartTime;
	        frameTimeSum += frameDelta;
	        frameCount++;
	        // Any exception from update() sets runState to -1, which ends run()'s loop.
	        try {
	            frameGraphics = graphics;
	            painter = graphics;
	            update();
	        } catch (Exception e) {
	            runState = -1;
	        }
	        Runtime.getRuntime().freeMemory();
	        frameBusy = false;
	        inFrame = false;
	    }
	}

	/**
	 * While not suspended it calls dA() and sleeps the rest of the 40 ms frameInterval, at least 1
	 * ms; while suspended it polls every millisecond. Woken at 1000 and now at 1015, it sleeps 25
	 * ms. Math.min keeps lastUpdateTime from running ahead if the clock goes back.
	 */
	@Override
	public void run() {
	    try {
	        registerSelf();
	        // inFrame is cleared only here, so d ignores calls until the thread is running.
	        inFrame = false;
	        while (runState >= 0) {
	            if (!suspended) {
	                dA();
	                long currentTime = System.currentTimeMillis();
	                lastUpdateTime = Math.min(lastUpdateTime, currentTime);
	                long delay = Math.max(1L, frameInterval - (currentTime - lastUpdateTime));
	                Thread.sleep(delay);
	                lastUpdateTime = System.currentTimeMillis();
	            } else {
	                lastUpdateTime = Math.min(lastUpdateTime, System.currentTimeMillis());
	                Thread.sleep(1L);
	            }
	        }
	    } catch (Exception e) {
	        runState = -1;
	    }
	    // When the loop ends the key arrays are dropped, which clearKeyStates checks for, and
	    // screenRef.dT() is called.
	    keyStates = null;
	    keyCounters = null;
	    screenRef.dT();
	}
}
