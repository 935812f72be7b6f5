/*
 * Reads numbered entries from a packed resource file through one shared forward-only stream. The
 * same static state also holds a lookup table, a random source, loaded byte strings and Nokia
 * Sound objects. The file opens with a little-endian entry count and one end offset per entry, and
 * each entry then starts with a one-byte header that seekEntry skips. openResource must run before
 * seekEntry or readEntry. loadSineTable must run before sine or randomRange, because it creates
 * the table and the Random they use.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class ResourceManager {

    /**
     * Scratch space for skipBytes, created on first use.
     */
    private static byte[] buffer;

    private static InputStream stream;
    private static String resourceName;
    static int entryCount;
    private static int[] offsets;
    private static int dataBase;
    private static int[] entrySizes;
    /**
     * Bytes consumed since the stream was opened; seekEntry compares it with entry positions, and
     * closeStream sets it to -1.
     */
    private static int streamPos;
    private static Random random;
    static short[] sineTable;
    /**
     * Number of byte strings loaded by loadEntryTable; loadSingleEntry and clearEntries leave it
     * at 0.
     */
    static int entryIndex;
    private static byte[][] entryData;
    private static int soundCount;
    private static Sound[] sounds;
    private static byte[][] soundData;
    // Sound options of the 128-wide canvas, which stays out of the build; nothing in this build
    // sets them, so playSound stays silent.
    static int soundSetting;
    static boolean allSoundsOn;

    static {
        String[] mimeTypes = {"unknown", "audio/x-wav", "audio/midi",
            "audio/mpeg", "ott", "audio/amr", "application/x-smaf",
            "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb",
            "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr",
            "audio/qcelp", "audio/spmidi", "audio/x-realaudio",
            "audio/x-aiff", "audio/x-ms-wma"};
        // Twelve Sound slots are made here, while initSounds makes only eleven byte slots, so
        // loadSound needs an index below 11.
        soundCount = 12;
        sounds = new Sound[12];
    }

    static boolean openResource(String name) {
        try {
            // Reopening is skipped only when the identical String object is passed again; an equal
            // but distinct string reopens the file.
            if (name == resourceName) {
                return true;
            }
            if (stream != null) {
                stream.close();
            }
            resourceName = name;
            stream = ResourceManager.class.getResourceAsStream(name);
            streamPos = 0;
            entryCount = readInt();
            // After the loop, dataBase is 4 plus 4 per entry, the byte where the first entry
            // begins.
            dataBase = 4;

            if (offsets != null) {
                offsets = null;
            }
            offsets = new int[entryCount + 1];

            if (entrySizes != null) {
                entrySizes = null;
            }
            entrySizes = new int[entryCount];

            offsets[0] = 0;

            for (int i = 0; i < entryCount; i++) {
                offsets[i + 1] = readInt();
                dataBase += 4;
                // For a count of 3 with offsets 10, 25 and 40, dataBase is 16 and the sizes are 9,
                // 14 and 14, one byte less each for the header.
                entrySizes[i] = offsets[i + 1] - offsets[i] - 1;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return true;
    }

    // Positions the stream at an entry and skips its one-byte header.
    static void seekEntry(int index) {
        int target = offsets[index] + dataBase;
        // The stream is already at the entry, so only the header byte is read.
        if (streamPos == target) {
            readUnsignedByte();
            return;
        }
        // The stream cannot move backward, so the file is reopened and the full target is skipped
        // from byte 0.
        if (streamPos > target) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
            stream = ResourceManager.class.getResourceAsStream(resourceName);
            streamPos = 0;
        } else {
            // When seeking forward, only the gap from the current position is skipped.
            target -= streamPos;
        }
        skipBytes(target);
        readUnsignedByte();
    }

    static void skipBytes(int count) {
        try {
            if (buffer == null) {
                buffer = new byte[256];
            }
            // Data is skipped in chunks of 256 bytes because the scratch buffer is that size. The
            // position advances by the count actually read.
            while (count > 256) {
                int read = stream.read(buffer, 0, 256);
                if (read < 0) {
                    // At end of stream skipping stops without error, and streamPos shows how far
                    // it got.
                    return;
                }
                streamPos += read;
                count -= read;
            }
            while (count > 0) {
                int read = stream.read(buffer, 0, count);
                if (read < 0) {
                    return;
                }
                streamPos += read;
                count -= read;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static void release() {
        closeStream();
    }

    static void closeStream() {
        try {
            if (resourceName != null) {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                streamPos = -1;
                resourceName = null;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static int readUnsignedByte() {
        int byteValue;
        try {
            // End of stream returns -1 and leaves streamPos unchanged.
            if ((byteValue = stream.read()) >= 0) {
                streamPos++;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return byteValue;
    }

    static int readBytes(byte[] buffer, int offset, int count) {
        int bytesRead;
        try {
            bytesRead = 0;
            // A stream may return fewer bytes than asked, so the read repeats until count bytes
            // are in or the stream ends.
            for (int read; bytesRead < count && (read = stream.read(buffer, offset + bytesRead, count - bytesRead)) >= 0; bytesRead += read) {
            }
            streamPos += bytesRead;
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return bytesRead;
    }

    static byte[] readEntry(int index) {
        byte[] data;
        try {
            // An index outside 0 to entryCount - 1 returns null without touching the stream.
            if (index >= 0 && index < entryCount) {
                seekEntry(index);
                data = new byte[entrySizes[index]];
                readBytes(data, 0, data.length);
            } else {
                data = null;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return data;
    }

    static int readByte() {
        // At end of stream the -1 becomes 255.
        return readUnsignedByte() & 255;
    }

    static int readShort() {
        // Unsigned little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234.
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8);
    }

    // Little-endian 32-bit value.
    static int readInt() {
        // Bytes 3, 0, 0, 0 give 3.
        return (readUnsignedByte() & 255)
                | ((readUnsignedByte() & 255) << 8)
                | (((readUnsignedByte() & 255) << 16)
                | ((readUnsignedByte() & 255) << 24));
    }

    static Image readImage(int index) {
        byte[] data;
        return Image.createImage(data = readEntry(index), 0, data.length);
    }

    static void loadSineTable(int unused) {
        // Reads 2048 little-endian 16-bit values from entry 1 into signed shorts.
        seekEntry(1);
        if (sineTable != null) {
            sineTable = null;
        }
        sineTable = new short[2048];
        for (int i = 0; i < 2048; i++) {
            sineTable[i] = (short) (
                    (readUnsignedByte() & 255)
                    | ((readUnsignedByte() & 255) << 8));
        }
        // Closing clears resourceName, so the next openResource reopens the file. Random is
        // created only here, which is why randomRange depends on this call.
        closeStream();
        random = new Random(System.currentTimeMillis());
    }

    static int shiftLeft4(int value) {
        return value << 4;
    }

    static int shiftLeft12(int value) {
        return value << 12;
    }

    static int randomRange(int min, int max) {
        int val;
        if (max != min) {
            val = random.nextInt();
            if (val < 0) {
                val = -val;
            }
            // The result lies from min up to but not including max: for 5 and 8, any value plus 5
            // after modulo 3 gives 5, 6 or 7.
            min += val % (max - min);
        } else {
            min = max;
        }
        return min;
    }

    // Looks up a 2048-step angle using the quarter-wave symmetry of the table.
    static int sine(int angle) {
        int index;
        // The result is the same for an angle and its negative, and angles wrap every 2048.
        if (angle < 0) {
            angle = -angle;
        }
        index = angle & 2047;
        // Only indices 0 to 512 of the table are read. For example, 600 gives -sineTable[424],
        // 1100 gives -sineTable[76] and 1800 gives sineTable[248].
        if (index <= 512) {
            return sineTable[index];
        }
        if (index < 1024) {
            return -sineTable[1024 - index];
        }
        if (index <= 1536) {
            return -sineTable[index - 1024];
        }
        return sineTable[2048 - index];
    }

    static void loadSingleEntry(int unused) {
        clearEntries();

        entryIndex = 0;
        entryData = null ;
        // seekEntry skips the header byte, so the next byte read is the length of the single
        // string.
        seekEntry(0);
        if (entryData != null) {
            entryData = null;
        }
        entryData = new byte[1][];
        for (int i = 0; i < 1; i++) {
            int size = readUnsignedByte() & 255;
            if (entryData[0] != null) {
                entryData[0] = null;
            }
            entryData[0] = new byte[size];
            readBytes(entryData[0], 0, size);
        }
    }

    static void loadEntryTable(int index, int unused) {
        try {
            clearEntries();
            seekEntry(index);
            entryIndex = 0;
            entryData = null;
            // The entry holds a 16-bit count n, then n + 1 16-bit offsets, then the n strings back
            // to back.
            entryIndex = readShort();
            int[] offsets = new int[entryIndex + 1];
            skipBytes(0 * entryIndex << 1);
            for (int i = 0; i <= entryIndex; i++) {
                offsets[i] = readShort();
            }
            skipBytes(0 * entryIndex << 1);
            if (entryData != null) {
                entryData = null;
            }
            entryData = new byte[entryIndex][];
            for (int i = 0; i < entryIndex; i++) {
                // Offsets 0, 5 and 12 give two strings of 5 and 7 bytes.
                int entrySize = offsets[i + 1] - offsets[i];
                if (entryData[i] != null) {
                    entryData[i] = null;
                }
                entryData[i] = new byte[entrySize];
                byte[] data = entryData[i];
                int bytesRead = stream.read(data);
                streamPos += bytesRead;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static void clearEntries() {
        entryIndex = 0;
        entryData = null;
    }

    static String entryAsString(int index) {
        try {
            // Any exception, including an index outside the loaded table or no table loaded,
            // yields null.
            return new String(entryData[index], "UTF-8");
        } catch (Exception unused) {
            return null;
        }
    }

    static void initSounds() {
        if (soundData != null) {
            soundData = null;
        }
        soundData = new byte[11][];
    }

    static void loadSound(int index) {
        if (index < 0) {
            return;
        }
        try {
            // Bytes are cached per index and read from the currently open resource only on first
            // use, so initSounds and openResource must come first; read errors are ignored.
            if (soundData[index] == null) {
                soundData[index] = readEntry(index);
            }

        } catch (Exception sea) {
        }

        if (sounds[index] == null) {
            try {
                // A new Sound gets gain 150, while an existing one is reinitialised with the
                // cached bytes.
                sounds[index] = new Sound(soundData[index], 1);
            } catch (Exception sea) {
            }
            sounds[index].setGain(150);
        } 
        else {
            sounds[index].init(soundData[index], 1);
        }

    }

    static void releaseSound(int index) {
        if (index < 0) {
            return;
        }
        // Only the bytes are dropped; the Sound object stays in its slot and can be reinitialised
        // by loadSound.
        soundData[index] = null;
    }

    static void playSound(int soundIndex, int loopCount) {
        // Nothing plays when sound is off, and indices above 3 play only when allSoundsOn is set.
        if (soundIndex < 0 || soundSetting == 0 && !allSoundsOn) {
            return;
        }
        if (soundIndex > 3 && !allSoundsOn) {
            return;
        }
        if (soundSetting != 0 || allSoundsOn) {
            try {
                // Every sound in state 0 is stopped first, so at most one of these sounds plays at
                // a time.
                stopAll();
                sounds[soundIndex].play(loopCount);
            } catch (Exception sea) {
            }
        }
    }

    static void playSoundOnce(int soundIndex) {
        playSound(soundIndex, 1);
    }

    static void stopSounds() {
        stopAll();
    }

    static boolean isSoundPlaying(int index) {
        if (index < 0) {
            return false;
        }
        if (sounds != null) {
            // State 0 counts as playing here, the same test stopAll uses.
            if (sounds[index].getState()  == 0) {
                return true;
            }
        }
        return false;
    }

    static void stopAll() {
        try {
            for (int i = 0; i < soundCount; i++) {
                // Empty slots are skipped, and any exception from the sound API is ignored.
                if (sounds[i] != null && sounds[i].getState()  == 0) {
                    sounds[i].stop();
                }
            }
        } catch (Exception sea) {
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets callers write throw rethrow(e), so the compiler sees a throw
        // while the original exception propagates unwrapped. No value is ever returned.
        throw (T) thrown;
    }
}
