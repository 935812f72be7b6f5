/*
 * Reads and writes primitive values through one of three sources, picked by sourceType, and uses
 * them to run a resumable, multi-step resource loader. The readers and writers share the cursor
 * state in sourceType, byteOrder, inputStream, dataBuffer, bufferPos and bufferLimit, so the
 * source must be set up before any read or write. Writes are accepted only when the source is the
 * in-memory buffer, which is what lets the block cipher routines overwrite each 8-byte block they
 * have just read. The loader keeps its position in stepState and subState2 between calls, so
 * runLoadFrame can spread loading across frames. runLoadSteps must run once first, because its
 * counting pass sizes the progress bar and allocates the frame tables that later steps fill.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
    static final int FIXED_110 = MathUtil.c(110);
    static final int FIXED_100 = MathUtil.c(100);
    private static int bonusDelay;
    private static int bonusTimer;
    private static int[] boardCells;
    private static int[] gridCells;
    private static int[] ints;
    private static int bonusStep;
    private static int frameCounter4;
    private static boolean paused2;
    private static byte[] byteBuffer;
    private static byte comboCount;
    private static int bonusLevel;
    private static SoundPlayer drawer;
    private static int[] itemTable;
    private static int frameIndex2;
    private static int frameCount;
    static int currentScreen = -1;
    private static int currentKey;
    private static int stepIndex;
    private static int elapsedMs;
    private static int countdownMs;
    static final int stageWidth;
    static final int stageHeight;
    static final int stageDepth;
    private static String profileName;
    private static int retryCount;
    /**
     * The first entry equals the value removeMarker strips, so passing this array there yields the
     * remaining seven ids.
     */
    private static int[] carIdsB = {
        2238, 2049, 2057, 2236, 2050, 2051, 2058, 2062
    };
    private static short[] tileData2;
    private static String[] formatTokens;
    private static boolean fireKey;
    static final int stageMode;
    static int levelCount;
    static final int stageFlags;
    static final int stageLimit;
    public static int difficulty;
    public static int levelHeight;
    public static int hitCount;
    private static String headerText;
    private static String labelText;
    private static String menuTextB;
    private static String label;
    private static String colonText;
    private static String okLabel;
    private static String cancelLabel;
    private static boolean exitRequested;
    private static boolean flagD;
    private static String resourcePath;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    /**
     * Per-sprite-id flags that select which entries step 14 loads; step 14 clears each one as it
     * handles it.
     */
    private static boolean[] frameLoaded;
    /**
     * Per-sound-id flags; step 11 only loads ids whose flag is set, and the counting pass counts
     * them into progressTotal.
     */
    private static boolean[] itemDone;
    /**
     * Allocated only in the counting pass of step 13, filled in step 14, consumed and set back to
     * null in step 16.
     */
    private static int[] frameCounts;
    private static int[][][] frameData;
    static Image carImage;
    static Sprite currentSprite;
    /**
     * 0 reads through GameCanvas, 1 reads from inputStream, 2 reads and writes dataBuffer between
     * bufferPos and bufferLimit; any other value makes reads and skips fail.
     */
    private static int sourceType;
    /**
     * 0 means big-endian (most significant byte first); any other value means little-endian, for
     * both reads and writes.
     */
    private static int byteOrder;
    private static InputStream inputStream;
    private static byte[] dataBuffer;
    /**
     * Cursor into dataBuffer for source 2; reads, writes and skips all advance it.
     */
    private static int bufferPos;
    private static int bufferLimit;
    private static boolean done;
    /**
     * Index of the next loader step, from 0 to 21; repeating steps step it back by one so the same
     * case runs again.
     */
    private static int stepState;
    /**
     * Sub-position inside a repeating step, such as the font slot in step 8 or the sound or sprite
     * id in steps 11 and 14.
     */
    private static int subState2;
    /**
     * Planned number of runLoadStep calls, worked out by the counting pass; progressDone counts
     * the calls made so far.
     */
    private static int progressTotal;
    private static int progressDone;
    private static boolean countingPass;
    private static boolean flagBz;

    /**
     * A negative value from readLong marks the end of input and becomes an EOFException thrown
     * without a throws clause.
     */
    private static int readByte() {
        int ch = readLong();
        if (ch < 0) {
            throw rethrow(new EOFException());
        }
        return ch;
    }

    private static int readUnsignedShort() {
        int high = 0;
        int low = 0;
        low = readLong();
        high = readLong();
        // A negative value in either byte sets the sign bit of the OR, so one test catches an end
        // of input on either read.
        if ((low | high) < 0) {
            throw rethrow(new EOFException());
        }
        // For example, bytes 0x12 then 0x34 give 0x1234 when byteOrder is 0 and 0x3412 otherwise;
        // the result is always in 0 to 65535.
        if (byteOrder == 0) {
            return (low << 8) | high;
        }
    
        return (high << 8) | low;
    }

    private static int readInt2() {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        a = readLong();
        b = readLong();
        c = readLong();
        d = readLong();
        if ((a | b | c | d) < 0) {
            throw rethrow(new EOFException());
        }
        // For example, bytes 01 02 03 04 give 0x01020304 when byteOrder is 0 and 0x04030201
        // otherwise.
        if (byteOrder == 0) {
            return (a << 24) | (b << 16) | (c << 8) | d;
        }
    
        return (d << 24) | (c << 16) | (b << 8) | a;
    }

    /**
     * Fills the whole array or throws; in buffer mode a read that would pass bufferLimit throws
     * EOFException before anything is copied.
     */
    private static byte[] readBytes(byte[] b) throws IOException {
        int len = b.length;
        switch (sourceType) {
        case 0:
            GameCanvas.readFully(b, len);
            break;
        case 1:
            GameCanvas.readStreamFully(inputStream, b, len);
            break;
        case 2:
            if (bufferPos + len > bufferLimit) {
                throw new EOFException();
            }
            System.arraycopy(dataBuffer, bufferPos, b, 0, len);
            bufferPos += len;
            break;
        default:
            throw new IOException("Unknow Source");
        }
    
        return b;
    }

    /**
     * Fills each inner array in turn, so the inner lengths set how many bytes are read.
     */
    private static byte[][] readAllBuffers(byte[][] b) throws IOException {
        for (int i = 0;i < b.length; i++) {
            readBytes(b[i]);
        }
    
        return b;
    }

    /**
     * Overwrites the given array with b.length ints read in the current byte order and returns the
     * same array.
     */
    private static int[] readIntArray(int[] b) {
        int i = 0;
        int len = b.length;
        while (len > 0) {
            b[i++] = readInt2();
            len--;
        }
    
        return b;
    }

    /**
     * In buffer mode only the cursor moves, with no bounds check, so a negative count steps
     * backwards; the cipher routines rely on this to rewrite a block.
     */
    private static void skipBytes(int i) {
        try {
            switch (sourceType) {
            case 0:
                GameCanvas.skipInput(i);
                break;
            case 1:
                inputStream.skip(i);
                break;
            case 2:
                bufferPos += i;
                break;
            default:
                throw new IOException("Unknow Source");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Three bytes are read in red, green, blue order, and the alpha byte is forced to 0xFF so the
     * pixel is opaque.
     */
    private static int readArgb() {
        return readByte() << 16 | readByte() << 8 | readByte() | -16777216;
    }

    /**
     * Only buffer mode accepts writes; the range check runs before any byte is stored, so a
     * failing write leaves the buffer unchanged.
     */
    private static void ensureWriteCapacity(int size) {
        if (sourceType != 2) {
            throw new IllegalArgumentException("Cant Write");
        }
        if (bufferPos + size > bufferLimit) {
            throw new IllegalArgumentException("Out Of Range");
        }
    }

    private static void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    /**
     * Only the low 8 bits of the value are stored.
     */
    private static void writeByte(int i) {
        ensureWriteCapacity(1);
        dataBuffer[bufferPos++] = (byte)i;
    }

    /**
     * Mirrors readInt2: with byteOrder 0, 0x01020304 is stored as 01 02 03 04, otherwise as 04 03
     * 02 01.
     */
    private static void writeInt(int i) {
        ensureWriteCapacity(4);
        if (byteOrder == 0) {
            dataBuffer[bufferPos++] = (byte)(i >> 24);
            dataBuffer[bufferPos++] = (byte)(i >>> 16);
            dataBuffer[bufferPos++] = (byte)(i >>> 8);
            dataBuffer[bufferPos++] = (byte)i;
        } else {
            dataBuffer[bufferPos++] = (byte)i;
            dataBuffer[bufferPos++] = (byte)(i >>> 8);
            dataBuffer[bufferPos++] = (byte)(i >>> 16);
            dataBuffer[bufferPos++] = (byte)(i >> 24);
        }
    }

    private static void writeBytes(byte[] b) {
        int len = b.length;
        ensureWriteCapacity(len);
        System.arraycopy(b, 0, dataBuffer, bufferPos, len);
        bufferPos += len;
    }

    private static void writeIntArray(int[] b) {
        int i = 0;
        int len = b.length;
        // Checking room for every int first (4 bytes each) means a range failure throws before any
        // int is written.
        ensureWriteCapacity(len << 2);
        for (;len > 0; len--) {
            writeInt(b[i++]);
        }
    }

    private static int readByte2() {
        return readByte();
    }

    /**
     * The cast sign-extends, so a byte of 0xFF gives -1 rather than 255.
     */
    private static int readSignedByte2() {
        return (byte)readByte();
    }

    private static int readChar() {
        return readUnsignedShort();
    }

    /**
     * The cast sign-extends, so 0xFFFE gives -2.
     */
    private static int readShort2() {
        return (short)readUnsignedShort();
    }

    private static int readInt3() {
        return readInt2();
    }

    // Seeds the first slots, then doubles the filled run with arraycopy.
    private static void fillBytes(byte[] b, int initial) {
        int a = 0;
        int len = b.length;
        int n = 0;
        byte bb = (byte)initial;
        // For example, with a length of 20, eight slots are seeded; the first copy adds 8 (n=16),
        // the next copies min(4,16)=4, and the loop ends. Empty arrays are never entered, and
        // arrays of eight or fewer slots are filled by the seed loop alone.
        a = GameCanvas.min(len, 8);
        for (int i = 0; i < a; i++) {
            b[n++] = bb;
        }
        len -= n;
        while (len > 0) {
            System.arraycopy(b, 0, b, n, GameCanvas.min(len, a));
            n += a;
            len -= a;
            a <<= 1;
        }
    }

    /**
     * Same doubling fill as fillBytes, applied to shorts.
     */
    private static void fillShorts(short[] b, int initial) {
        int a = 0;
        int len = b.length;
        int n = 0;
        short bb = (short)initial;
        a = GameCanvas.min(len, 8);
        for (int i = 0; i < a; i++) {
            b[n++] = bb;
        }
        len -= n;
        while (len > 0) {
            System.arraycopy(b, 0, b, n, GameCanvas.min(len, a));
            n += a;
            len -= a;
            a <<= 1;
        }
    }

    /**
     * Same doubling fill as fillBytes, applied to ints.
     */
    private static void fillInts(int[] b, int initial) {
        int a = 0;
        int len = b.length;
        int n = 0;
        int bb = initial;
        a = GameCanvas.min(len, 8);
        for (int i = 0; i < a; i++) {
            b[n++] = bb;
        }
        len -= n;
        while (len > 0) {
            System.arraycopy(b, 0, b, n, GameCanvas.min(len, a));
            n += a;
            len -= a;
            a <<= 1;
        }
    }

    /**
     * Copies a.length elements, so b must be at least as long as a; passing the same array twice
     * does nothing.
     */
    private static void copyShorts(short[] a, short[] b) {
        if (b == a) {
            return;
        }
        System.arraycopy(a, 0, b, 0, a.length);
    }

    private static void copyInts(int[] a, int[] b) {
        if (b == a) {
            return;
        }
        System.arraycopy(a, 0, b, 0, a.length);
    }

    /**
     * Only the first occurrence is removed, and the input array itself is returned when the marker
     * is absent; otherwise a new array one shorter is built from the parts before and after the
     * match.
     */
    private static int[] removeMarker(int[] arr) {
        int found = -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == 2238) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            return arr;
        }
        int[] result = new int[arr.length - 1];
        System.arraycopy(arr, 0, result, 0, found);
        System.arraycopy(arr, found + 1, result, found, result.length - found);
        return result;
    }

    // TEA encryption of the data in place, using the 128-bit key buffer.
    private static void encryptData(byte[] b, byte[] key) {
        // The four key words are read through the shared reader after decryptKeySetup, and the
        // reader is closed before the data array is set up the same way.
        decryptKeySetup(key);
        int k1 = readInt2();
        int k2 = readInt2();
        int k3 = readInt2();
        int k4 = readInt2();
        closeStream();
        int len = b.length;
        decryptKeySetup(b);
        int off = 0;
        while (off < len) {
            int v0 = readInt2();
            int v1 = readInt2();
            int sum = 0;
            int delta = -1640531527;
            int rounds = 32;
            while (rounds > 0) {
                sum += delta;
                v0 += (v1 << 4) + k1 ^ v1 + sum ^ (v1 >> 5) + k2;
                v1 += (v0 << 4) + k3 ^ v0 + sum ^ (v0 >> 5) + k4;
                rounds--;
            }
            // Stepping back 8 bytes lets the two writeInt calls overwrite the block just read;
            // writeInt only works in buffer mode.
            skipBytes(-8);
            writeInt(v0);
            writeInt(v1);
            off += 8;
        }
        closeStream();
    }

    // TEA decryption of the data in place, using the 128-bit key buffer.
    private static void decryptData(byte[] b, byte[] key) {
        decryptKeySetup(key);
        int k1 = readInt2();
        int k2 = readInt2();
        int k3 = readInt2();
        int k4 = readInt2();
        closeStream();
        int len = b.length;
        decryptKeySetup(b);
        int off = 0;
        while (off < len) {
            int v0 = readInt2();
            int v1 = readInt2();
            // The starting sum is the value the encrypt loop ends with, 32 times its delta wrapped
            // to 32 bits, and adding the opposite delta undoes each round in reverse order.
            int sum = -957401312;
            int delta = 1640531527;
            int rounds = 32;
            while (rounds > 0) {
                // The two halves are undone in the reverse of the encrypt order, v1 first, because
                // each encrypt round changed v1 using the already-updated v0.
                v1 -= (v0 << 4) + k3 ^ v0 + sum ^ (v0 >> 5) + k4;
                v0 -= (v1 << 4) + k1 ^ v1 + sum ^ (v1 >> 5) + k2;
                sum += delta;
                rounds--;
            }
            skipBytes(-8);
            writeInt(v0);
            writeInt(v1);
            off += 8;
        }
        closeStream();
    }

    /**
     * Returns the index of the first row whose first byte equals key, or -1 when no row matches.
     */
    private static byte findIndexByKey(byte[][] lk, byte key) {
        for (byte i = 0; i < lk.length; i = (byte)(i + 1)) {
            if (lk[i][0] == key) {
                return i;
            }
        }
        return -1;
    }

    // Dry run over all load steps that only counts the progress total.
    private static void runLoadSteps() {
        // The total starts at one per step; only steps 1, 7, 10 and 13 respond in this pass,
        // replacing their own count with the number of calls their following repeating step will
        // need. Step 1 gives 3 for the three calls of step 2, and step 7 gives 8 for the eight
        // calls of step 8.
        progressTotal = 21;
        countingPass = true;
        for (int i = 0; i < 21; i++) {
            stepState = i;
            subState2 = 0;
            runLoadStep();
        }
        countingPass = false;
        // Reset so that the real pass starts at step 0 with no progress counted; none of the
        // counting calls reach the increments at the end of runLoadStep.
        stepState = 0;
        subState2 = 0;
        progressDone = 0;
    }

    private static void runLoadFrame() {
        if (done) {
            return;
        }
        // Runs steps until about 40 ms have passed, or 20 ms while currentScreen is 3; the
        // do-while always runs at least one step per call.
        long deadline = System.currentTimeMillis() + 40L;
        if (currentScreen == 3) {
            deadline = System.currentTimeMillis() + 20L;
        }
        do {
            runLoadStep();
        } while (!done && System.currentTimeMillis() < deadline);
    }

    // One step of the staged resource loader; steps that repeat step back their own index.
    private static void runLoadStep() {
        // In the counting pass every step returns before doing real work: step 1, 7, 10 or 13
        // takes one off the total for itself and then adds its own count, and every other step
        // returns at once.
        if (countingPass) {
            switch (stepState) {
            case 1: case 7: case 10: case 13:
                progressTotal--;
                break;
            default:
                return;
            }
        }
        switch (stepState) {
        case 0:
            ensureBuffer();
            drawer = new SoundPlayer();
            break;
        case 1:
            if (countingPass) {
                progressTotal += 3;
                return;
            }
            GameCanvas.openResource("/8");
            subState2 = 0;
            break;
        case 2:
            if (subState2 == 0) {
                loadSoundGroup(0);
            } else if (subState2 == 1) {
                loadSoundGroup(1);
                loadSoundGroup(2);
            } else if (subState2 == 2) {
                loadSoundGroup(4);
                loadSoundGroup(5);
            } else if (subState2 == 3) {
                loadSoundGroup(7);
            } else if (subState2 == 4) {
                loadSoundGroup(8);
            }
            subState2++;
            // Only sub-states 0, 1 and 2 run, because the step stops repeating once subState2
            // reaches 3.
            if (subState2 < 3) {
                stepState--;
            }
            break;
        case 3:
            GameCanvas.waitFrame();
            break;
        case 4:
            GameCanvas.loadResource("/1");
            break;
        case 5:
            loadScreens();
            break;
        case 6:
            GameCanvas.setResourceFlag(resourcePath, 1);
            // The resource flag is set to 1 only around the read of string 1024, then set back to
            // 0 for the other strings.
            profileName = getString(1024);
            GameCanvas.setResourceFlag(resourcePath, 0);
            getString(83);
            labelText = getString(76);
            menuTextB = getString(77);
            label = getString(78);
            colonText = getString(80);
            // Labels already set are kept; a missing string falls back to a single space so the
            // label is never null.
            if (okLabel == null && (okLabel = getString(85)) == null) {
                okLabel = " ";
            }
            if (cancelLabel == null && (cancelLabel = getString(84)) == null) {
                cancelLabel = " ";
            }
            if (headerText == null) {
                headerText = new StringBuffer().append(getString(357)).append("?").append(getString(358)).toString();
            }
            break;
        case 7:
            if (countingPass) {
                progressTotal += 8;
                return;
            }
            GameCanvas.openResource("/3");
            subState2 = 0;
            break;
        case 8:
            switch (subState2) {
            case 0:
                fonts[1] = loadSprite(1);
                break;
            case 1:
                fonts[1].setData((int[])GameCanvas.readResource(6));
                flagBz = true;
                break;
            case 2:
                fonts[2] = loadSprite(2);
                break;
            case 3:
                fonts[2].setData((int[])GameCanvas.readResource(7));
                break;
            case 4:
                fonts[0] = loadSprite(0);
                break;
            case 5:
                fonts[0].setData((int[])GameCanvas.readResource(5));
                break;
            case 6:
                fonts[4] = loadSprite(4);
                break;
            case 7:
                fonts[4].setData((int[])GameCanvas.readResource(9));
                break;
            default:
                break;
            }
            subState2++;
            // Eight calls: even sub-states create a font sprite and odd ones give it its data, so
            // each sprite exists before setData is called on it.
            if (subState2 < 8) {
                stepState--;
            }
            break;
        case 9:
            GameCanvas.waitFrame();
            break;
        case 10:
            if (countingPass) {
                // These loadItem calls run before itemDone is counted, so the count reflects any
                // flags they set.
                loadItem(15);
                loadItem(19);
                loadItem(10);
                loadItem(0);
                loadItem(18);
                loadItem(17);
                loadItem(26);
                loadItem(25);
                loadItem(27);
                for (int i = 0; i < 29; i++) {
                    if (itemDone[i]) {
                        progressTotal++;
                    }
                }
                return;
            }
            GameCanvas.openResource("/7");
            subState2 = 0;
            retryCount = 0;
            // Starts at the first sound id whose flag is set; step 11 then moves to each following
            // set id in turn.
            while (subState2 < 29 && !itemDone[subState2]) {
                subState2++;
            }
            break;
        case 11:
            try {
                loadSoundById(subState2);
                retryCount = 0;
            } catch (Throwable ex) {
                retryCount++;
                SoundPlayer.releaseSound(subState2);
                if (retryCount < 3) {
                    subState2--;
                    progressDone--;
                } else {
                    DebugLog.print(new StringBuffer().append("Can't load sound: ").append(subState2).toString());
                }
            }
            while (++subState2 < 29 && !itemDone[subState2]) {
            }
            if (subState2 < 29) {
                stepState--;
            }
            break;
        case 12:
            GameCanvas.waitFrame();
            break;
        case 13:
            if (countingPass) {
                loadPartFrames(6);
                loadPartFrames(9);
                loadPartFrames(10);
                loadPartFrames(11);
                loadPartFrames(36);
                loadPartFrames(26);
                loadPartFrames(45);
                loadPartFrames(39);
                loadPartFrames(40);
                loadPartFrames(28);
                loadPartFrames(29);
                loadPartFrames(30);
                loadPartFrames(34);
                loadPartFrames(35);
                loadPartFrames(38);
                loadPartFrames(9);
                loadPartFrames(183);
                loadPartFrames(8);
                loadPartFrames(7);
                loadPartFrames(41);
                loadPartFrames(43);
                // itemTable holds rows of 14 ints: index 5 is a frame source id, and indices 3 and
                // 4 are sprite ids, with -1 at index 4 meaning none.
                for (int i = 0; i < itemTable.length; i += 14) {
                    loadPartFrames(itemTable[i + 5]);
                    loadPartFrames(itemTable[i + 3]);
                    if (itemTable[i + 4] != -1) {
                        loadPartFrames(itemTable[i + 4]);
                    }
                }
                // These tables are created only here, so the counting pass must run before step 14
                // writes into them.
                frameCounts = new int[237];
                frameData = new int[237][][];
                for (int i = 0; i < 237; i++) {
                    if (frameLoaded[i]) {
                        progressTotal++;
                    }
                }
                return;
            } else {
                subState2 = 0;
                while (subState2 < 237 && !frameLoaded[subState2]) {
                    subState2++;
                }
                GameCanvas.openResource("/8");
                break;
            }
        case 14:
            loadSoundGroup(subState2);
            // Sprite 42 gets an extra makeGrayFrame call with 0 right after it is loaded.
            if (subState2 == 42) {
                makeGrayFrame(42, 0);
            }
            // Clearing the flag marks this id as handled; the scan below then finds the next id
            // still flagged, and the step repeats until none remain.
            frameLoaded[subState2] = false;
            if (hasRecordWithId(subState2)) {
                frameCounts[subState2] = sprites[subState2].totalFrames;
                frameData[subState2] = sprites[subState2].frames[0];
                prepareFrames(subState2);
            }
            while (++subState2 < 237 && !frameLoaded[subState2]) {
            }
            if (subState2 < 237) {
                stepState--;
            }
            break;
        case 15:
            GameCanvas.waitFrame();
            break;
        case 16:
            // The frame data saved in step 14 for each row's id is applied to its sprites before
            // both tables are dropped, so this step must come after step 14.
            for (int i = 0; i < itemTable.length; i += 14) {
                int id = itemTable[i + 5];
                int imgId1 = itemTable[i + 3];
                int imgId2 = itemTable[i + 4];
                if (id >= 0) {
                    Sprite s1 = imgId1 >= 0 ? sprites[imgId1] : null;
                    Sprite s2 = imgId2 >= 0 ? sprites[imgId2] : null;
                    setFrames(frameCounts[id], frameData[id], s1);
                    if (s2 != null) {
                        setFrames(frameCounts[id], frameData[id], s2);
                    }
                    makeGrayFrame(imgId1, 32);
                    if (s2 != null) {
                        makeGrayFrame(imgId2, 32);
                    }
                }
            }
            frameCounts = null;
            frameData = null;
            break;
        case 17:
            loadSpriteData();
            break;
        case 18:
            loadSpriteTables();
            break;
        case 19:
            runExitCheck();
            break;
        case 20:
            loadRecords();
            break;
        default:
            break;
        }
        // Every call made outside the counting pass counts as one unit of progress, and reaching
        // step 21 sets done, after which runLoadFrame does nothing.
        progressDone++;
        stepState++;
        if (stepState == 21) {
            done = true;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that doesn't declare it; the
        // method never returns, and its RuntimeException return type lets callers write throw
        // rethrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }

}
