/*
 * Reads sounds, images and a lookup table out of one packed resource and plays cached sounds
 * through a single MMAPI Player. The resource starts with a little-endian entry count and one end
 * offset per entry, and each entry is one mime-type byte followed by its data. All reads share one
 * forward-only stream whose byte position is tracked, so seekTo can skip ahead or reopen the
 * resource to go back. initSlots must run before cacheSound or any playback call, openResource
 * before any seek or entry read, and loadSineTable before randomInRange or sineSample;
 * loadSineTable closes the stream, so later reads need openResource again.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundManager implements PlayerListener {
	
    //resource stream
    private static InputStream stream;
    /**
     * Name of the open resource; null once closeStream has run, which makes the next openResource
     * reopen even the same pack.
     */
    private static String resourceName;
    /**
     * Number of entries, read from the first four bytes of the resource.
     */
    private static int entryCount;
    /**
     * Start offset of each entry, counted from the end of the header; index entryCount holds the
     * end of the last entry.
     */
    private static int[] entryOffsets;  
    /**
     * Bytes taken by the count and offset table, added to an entry offset to get its absolute
     * position.
     */
    private static int headerSize;
    
    /**
     * Scratch buffer for skipBytes, created on first use and kept afterwards.
     */
    private static byte[] buffer;
    /**
     * Bytes consumed since the stream was opened; -1 after closeStream.
     */
    private static int position;
    
    /**
     * Data length of each entry, not counting its mime-type byte.
     */
    private static int[] entrySizes;
    /**
     * Mime-type byte read by the most recent seekTo; cacheSound stores it next to the entry bytes.
     */
    private static int lastValue;
    
    /**
     * 2048 little-endian shorts; sineSample reads only indices 0 to 512.
     */
    static short[] sineTable;
    
    /**
     * Created by loadSineTable; randomInRange needs it.
     */
    private static Random random;
    
    //resource reader
    static boolean openResource(String resName) {
    	try {
    		// Compares by reference, so only the same String object skips the reopen; an equal but
    		// different String reopens the stream.
    		if (resName == resourceName) {
				return true;
			}
			if (stream != null) {
				stream.close();
			}
			
			resourceName = resName;//kept so seekTo can reopen the stream
			
			// Looked up through a class of the game: on Java 9+ String's class only sees java.base.
			stream = SoundManager.class.getResourceAsStream(resName);
			position = 0;
			
    		entryCount = readInt();     		
            headerSize = 4;
            
    	    if (entryOffsets != null)
    	        entryOffsets = null;
    	    // One extra slot so entry i's size is the difference of two neighbours.
    	    entryOffsets = new int[entryCount + 1];
    	    
    	    
    	    if (entrySizes != null)
    	        entrySizes = null;
    	    entrySizes = new int[entryCount];
    	    
    	    entryOffsets[0] = 0;
    	    
    	    for (int i = 0; i < entryCount; i++) {
    	    	entryOffsets[i + 1] = readInt();
    	    	headerSize += 4;
    	    	// The minus one drops the mime-type byte: with offsets 0, 10 and 25, entry 0 holds
    	    	// 9 data bytes and entry 1 holds 14.
    	    	entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
    	    }
    	    
    	    	return true;
    	    } catch (Throwable t) {
    	    	// sneakyThrow never returns normally; the throw only tells the compiler this path
    	    	// ends here.
    	    	throw sneakyThrow(t);
    	    }
    	    
    	} 
    static void seekTo(int index) {
    	// With two entries the header is 4 + 2 * 4 = 12 bytes, so an entry with offset 10 starts
    	// at byte 22.
    	int offset = entryOffsets[index] + headerSize;
    	if (position == offset) {
    		lastValue = readByte();//first byte of an entry is its mime type index
    		return;
    	}
    	int i = offset;
    	// The stream cannot seek backwards, so reaching an earlier offset means reopening the
    	// resource and skipping from zero.
    	if (position > offset) {
    		try {
    			stream.close();
    		} catch (Throwable t) {
    			throw sneakyThrow(t);
    		}
    		stream = SoundManager.class.getResourceAsStream(resourceName);
    		position = 0;
    	}
    	else {
    		// Moving forwards only needs the gap between the current position and the target.
    		i -= position;
    	}
    			
    	skipBytes(i);
    	lastValue = readByte();//first byte of an entry is its mime type index
    	
    }
    static void skipBytes(int n) {
	    try {
	    	if (buffer == null) {
	    		buffer = new byte[256];
	    	}
	    	
	    	// This reads in chunks of at most 256 bytes, so the scratch buffer never needs to
	    	// grow. The position advances by the count actually read.
	    	while (n > 256) {
	    		int r = stream.read(buffer, 0, 256);
	    		if (r < 0) {
	    			// The end of the stream stops skipping quietly, leaving position short of the
	    			// target.
	    			return;
	    		}
	    		n -= r;
	    		position += r;
	    	}
	    
	    	while (n > 0) {
	    		int r = stream.read(buffer, 0, n);
	    		if (r < 0) {
	    			return;
	    		}
	    		n -= r;
	    		position += r;
	    	}
    	} catch (Throwable t) {
    		throw sneakyThrow(t);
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
	            // -1 never equals an entry offset, so no seek can take the already-there path on a
	            // closed stream.
	            position = -1;
	            resourceName = null;
	        }
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }
    
    private static int readByte() {
	    try {
	    	int b = stream.read();
	    	// The end of the stream gives -1 without advancing position; the unsigned readers mask
	    	// this to 255.
	    	if (b < 0) {
	    		return -1;
	    	}
	    	position++;
	    	return b;
    	} catch (Throwable t) {
    		throw sneakyThrow(t);
    	}
    		
    }
    static int readBytes(byte[] buff, int offset, int sz) {
    		try {
    			int read = stream.read(buff, offset, sz);
    			position += read;
    			return read;
    		} catch (Throwable t) {
    			throw sneakyThrow(t);
    		}
    }
    static byte[] readEntry(int index) {
    	try {
    		if ((index >= 0 && index < entryCount)) {
	    		seekTo(index);
	    		// An array of the full entry size is returned even if the stream ends early, with
	    		// zeros left in the unread tail.
	    		byte[] entry = new byte[entrySizes[index]];
	    		int read = 0;
	    		while (read < entry.length) {
	    			int r = stream.read(entry, read, entry.length - read);
	    			if (r < 0) {
	    				break;
	    			}
	    			read += r;
	    		}
	    		position += read;
	    		return entry;
	    		}
    		// Indices outside 0 to entryCount - 1 give null without touching the stream.
    		return null;
    		} catch (Throwable t) {
    			throw sneakyThrow(t);
    		}
    	}
    static int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    static int readUnsignedShort() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        int v = readByte() & 0xFF;
        v |= (readByte() & 0xFF) << 8;
        return v;
    }

    private static int readInt() {
        int v = readByte() & 0xFF;
        v |= (readByte() & 0xFF) << 8;
        // Same little-endian order over four bytes: 01 00 00 00 gives 1.
        v |= ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
        return v;
}
    	static Image loadImage(int index) {
    		byte[] img = readEntry(index);
    		// Decodes the entry's bytes with the platform's image decoder.
    		return Image.createImage(img, 0, img.length);
    	}
    /**
    * Loads the sine table from entry 1, closes the stream and seeds the random generator.
    */
    
    static void loadSineTable(int index) {
    	// The index argument is not used; seekTo also consumes entry 1's mime-type byte, so the
    	// table starts right after it.
    	seekTo(1);
    	if (sineTable != null) {
            sineTable = null;
        }
        sineTable = new short[2048];
        
        for (int i = 0; i < 2048; i++) {
            // Two bytes per value, low byte first, 4096 bytes in all.
            sineTable[i] = (short) ((readByte() & 0xFF) | (((readByte() & 0xFF) << 8)));
        }
        closeStream();
        // Seeded from the clock, so each run gives a different sequence.
        random = new Random(System.currentTimeMillis());
    }
  
    static int tileMaker(int value) {
        // Shift by 4, i.e. times 16: 3 gives 48.
        return value << 4;
    }

    static int bastardInc(int value) {
        // Shift by 12, i.e. times 4096: 2 gives 8192.
        return value << 12;
    }
    /**
    * Random value from a up to b (exclusive), or b when both are equal.
    */
    static int randomInRange(int a, int b) {
    	if (b != a) {
    		int i = random.nextInt();
            if (i < 0){
            	i = -i;
            }
    		// For a < b the remainder stays in 0 to b - a - 1: a = 2, b = 5, i = 7 gives 2 + 1 =
    		// 3.
    		return a + i % (b-a);
    	}
        return b;
    }
    /**
     * Period of 2048 steps, mirrored from the quarter stored at indices 0 to 512; the absolute
     * value makes negative inputs give the same result as positive ones.
     */
    static int sineSample(int x) {
        if (x < 0) {
            x = -x;
        }
        // Folds any input into one period: 2100 becomes 52.
        x &= 0x7FF;
        if (x <= 512) {
            return sineTable[x];
        }
        if (x < 1024) {
            // Second quarter mirrors the first with its sign flipped: x = 700 reads index 324,
            // negated.
            return -sineTable[1024 - x];
        }
        if (x <= 1536) {
            return -sineTable[x - 1024];
        }
        // Last quarter mirrors back with a positive sign: x = 1900 reads index 148.
        return sineTable[2048 - x];
    }

    /**
    * ///////////////////////////////////// SOUND playing
    * /////////////////////////////////////
    */
    
    private static int soundCount;
    /**
     * Byte arrays loaded by loadSound or loadSoundBank, read back as text by getSoundString.
     */
    private static byte[][] soundData;

    static void loadSound(int index) {
    	clearSounds();
    	soundCount = 0;
        soundData = null;
        // The index argument is not used; after the mime-type byte, entry 0 holds one length byte
        // followed by that many bytes.
        seekTo(0);
        if (soundData != null) {
            soundData = null;
        }
        soundData = new byte[1][];
        for (int i = 0; i < 1; i++) {
        	int size = readByte() & 0xFF;
        	
            if (soundData[i] != null) {
                soundData[i] = null;
            }
            soundData[i] = new byte[size];
            
            readBytes(soundData[i], 0, size);
        }
    }

    static void loadSoundBank(int index, int size) {
    	try {
    		clearSounds();
    	
	        seekTo(index);
	        
	        soundCount = 0;
	        soundData = null;
	        // The bank starts with a little-endian count, then count + 1 offsets that bracket each
	        // sound.
	        soundCount = readUnsignedShort(); // count
	        
	        int[] sounds = new int[soundCount + 1];
	        // A shift of zero times the count is zero, so this call skips nothing.
	        skipBytes(0 * soundCount << 1);
	        for (int i = 0; i <= soundCount; i++) {
	            sounds[i] = readUnsignedShort();
	        }
	        skipBytes(0 * soundCount << 1);
	        
	        if (soundData != null) {
	            soundData = null;
	        }
	        soundData = new byte[soundCount][];
	        for (int i = 0; i < soundCount; i++) {
	            // Offsets 0, 5 and 12 give two sounds of 5 and 7 bytes.
	            int soundSize = sounds[i + 1] - sounds[i];
	            if (soundData[i] != null) {
	                soundData[i] = null;
	            }
	            soundData[i] = new byte[soundSize];
	            //get all data
	            byte[] soundSample = soundData[i];
	
	            // A single read call fills what the stream hands over at once.
	            int read = stream.read(soundSample);
	            
	            position += read;
	            
	        }
    	} catch (Throwable t) {
    		throw sneakyThrow(t);
    	}
    	
    }
    
    static void clearSounds() {
        soundCount = 0;
        soundData = null;
    }

    static String getSoundString(int index) {
        try{
	        // Out-of-range indices or an unloaded bank end in the catch and give null.
	        return (new String(soundData[index], "UTF-8"));
        } catch (Exception e) {
        	return null;
        }
    }
    
    
    //: :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    //: Listener for end of playing
    
    public final void playerUpdate(Player player, String event, Object data) {
        try
        {
	        // Releases the player on end or error, so the next play builds a new one (MicroEmulator's
	        // players close themselves there and cannot start again). Exceptions are swallowed so
	        // none escape the player's callback.
	        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR))
	        {
	            // releasePlayer removes this listener first, so the player being torn down sends
	            // it no further events.
	            releasePlayer();
	        }
        } catch (Exception e) {
        	
        }
    }
    
	//: :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    //: Sounds player
    
    private static String[] mimeTypes =
    	{
            "unknown",
            "audio/x-wav",
            "audio/midi",
            "audio/mpeg",
            "ott",
            "audio/amr",
            "application/x-smaf",
            "audio/basic",
            "audio/x-vorbis",
            "audio/3gpp",
            "audio/amr-wb",
            "audio/amr-wb+",
            "audio/x-gsm",
            "audio/x-gsmefr",
            "audio/qcelp",
            "audio/spmidi",
            "audio/x-realaudio",
            "audio/x-aiff",
            "audio/x-ms-wma"
        };
    
    
    /**
     * Fixed at 29 by initSlots; slot i holds entry i of the pack.
     */
    private static int slotCount;
    /**
     * Entry bytes per slot; null while not cached.
     */
    private static byte[][] slotData;
    /**
     * Mime-type index per slot, used to pick from mimeTypes.
     */
    private static int[] slotValues;
    
    private static Player[] players;
    /**
     * Set when playback starts; isPlaying measures elapsed time from it.
     */
    private static long startTime = -1;
    // playback durations in milliseconds, per sound index
    private static int[] durations = { 22000, 5 * 1000, 7 * 1000, 61510 * 60 / 100, 47954, 1000, 1000, 1000, 1000, 1000,  2000, 1000, 1000, 4000, 1 * 1000, 1000 };
    private static int[] playingIndex;
    private static int[] playingIds;
    /**
     * 0 means no player, 1 a prepared or stopped player, 2 started.
     */
    private static int[] playState;
    private static int[] volume;
    /**
     * 0 means endless looping; other values are passed to setLoopCount as is.
     */
    private static int[] loopCount;
    /**
     * Single listener shared by every player created here.
     */
    private static SoundManager instance = new SoundManager();
        
    /**
     * The argument is not used; every per-player array has length one, with volume 20 and a loop
     * count of 1.
     */
    static void initSlots(int ignored) {
        if (players != null) {
            players = null;
        }
        players = new Player[1];// one player
        
        if (playingIndex != null) {
            playingIndex = null;
        }
        playingIndex = new int[1];
        
        if (playingIds != null) {
            playingIds = null;
        }
        playingIds = new int[1];
        
        if (playState != null) {
            playState = null;
        }
        playState = new int[1];
        
        if (volume != null) {
            volume = null;
        }
        volume = new int[1];
        
        if (loopCount != null) {
            loopCount = null;
        }
        loopCount = new int[1];
        
        for (int i = 0; i < 1; i++) {
            playState[i] = 0;
            loopCount[i] = 1;
            volume[i] = 20;
        }

        // There are 29 slots, one per sound id of the sound pack (0 to 28). durations covers
        // only ids 0 to 15, so isPlaying must not be asked about higher ids.
        slotCount = 29;
        if (slotData != null) {
            slotData = null;
        }
        slotData = new byte[slotCount][];
        if (slotValues != null) {
            slotValues = null;
        }
        slotValues = new int[slotCount];
    }
    
    
    // keeps an entry's bytes and mime type index in memory for playback
    static void cacheSound(int i) {
    	if (i < 0) return;//const for NULL
    	// Slot index and entry index are the same; an index at or past entryCount leaves the slot
    	// null.
    	slotData[i] = readEntry(i);//initiate preload
    	slotValues[i] = lastValue;
    }
    static void uncacheSound(int i) {
    	if (i < 0) return;//const for NULL 
    	slotData[i] = null;//dealocate
    	slotValues[i] = 0;
    }
    
    static void playSound(int index) {
    	if (index < 0) return;
    	// A volume of 0, or both settings off (effects and music), plays nothing. Which ids
    	// are music and which are effects is sorted out by GameScreen.requestSound.
    	if (volume[0] == 0){
	    	return;
	    } else {
	    	if(!(GameScreen.hasSelection || GameScreen.canPrevious)){
	    		return;
	    	}	
	    }
        try {
	        // A new player is built unless the same id sits prepared or stopped (state 1); a
	        // started one is rebuilt too.
	        if (playingIndex[0] != index || playState[0] != 1) {
	            int ref = index;
	            if (index >= 0) {
	                releasePlayer();
	                // An uncached slot makes this throw, which the catch swallows, so nothing
	                // plays.
	                ByteArrayInputStream inputStream = new ByteArrayInputStream(slotData[ref]);
	                // The entry's mime-type byte picks the content type; a value past the table's
	                // end is also swallowed by the catch.
	                players[0] = Manager.createPlayer(inputStream, mimeTypes[slotValues[ref]]);
	                if (players[0] != null) {
	                    players[0].realize();
	                    players[0].prefetch();
	                    players[0].addPlayerListener(instance);
	                    playState[0] = 1;
	                    playingIndex[0] = ref;
	                }
	            }
	        }
	        Player p = players[0];
	        if (loopCount[0] == 0) {
	            // -1 asks the player to loop until stopped.
	            p.setLoopCount(-1);
	        } else {
	            p.setLoopCount(loopCount[0]);
	        }
            // Rewinds, so a reused player plays from the start.
            p.setMediaTime(0);
            p.start();
            startTime = System.currentTimeMillis();
            playState[0] = 2;
        }
        catch (Exception e)
        {}
    }
    
    
    static void stopPlayer() {
        if (players[0] == null) {
            return;
        }
        try {
            // Removing the listener keeps a later end-of-media event from releasing the player, so
            // the same id can restart it in playSound.
            players[0].removePlayerListener(instance);
            players[0].stop();
        } catch (Exception e) {}
        // State 1 lets playSound reuse this player for the same id.
        playState[0] = 1;
    }

    static boolean isPlaying(int index) {
    	if (index < 0) return false;
    	if(playState[0] != 2) {
    		return false;
    	}
    	if(playingIndex[0] != index) {
    		return false;
    	}
    	// Ends by elapsed time against the fixed duration, not by asking the player.
    	if (index >= 0 && System.currentTimeMillis() - startTime < durations[index]) {
    		return true;
    	}
    			
		return false;
    }
    
    static void releasePlayer() {
        if (players[0] != null) {
            try {
            	players[0].removePlayerListener(instance);
                players[0].stop();
                players[0].deallocate();
                players[0].close();
            }
            catch (Exception e) {
            
            }
            players[0] = null;
        }
        // Set even when no player existed, so the next playSound builds one.
        playState[0] = 0;
    }

    static void stopAll() {
        // Runs once, matching the single player.
        for (int i = 0; i < 1; i++) {
            stopPlayer();
        }
    }

    static void play(int index) {
        playSound(index);
    }	

    /**
     * Caches sound index of the given pack (the game's is "/7"). A missing pack or entry leaves
     * the slot empty and throws nothing, so the sound just stays silent.
     */
    static void load(String pack, int index) {
        try {
            openResource(pack);
            cacheSound(index);
        } catch (Throwable t) {
        }
    }

    static boolean isLoaded(int index) {
        // Needs an index below slotCount (29).
        return slotData[index] != null;
    }

    // true while the player reports itself started: not after its end, a stop or a failed start
    static boolean isReady() {
        Player p = players[0];
        return p != null && p.getState() == Player.STARTED;
    }

    static int currentId() {
        // 0 before anything has played, and kept after a release or stop.
        return playingIndex[0];
    }

    // rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable leaves unchanged.
        throw (T) thrown;
    }

}
