import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class SoundManagerTest {

	// A missing pack, a missing entry and an entry no player can play leave the game silent and
	// not "playing", without an exception.
	@Test
	public void missingOrBrokenSoundStaysQuiet() throws Exception {
		// Pack of one entry (header: count 1, end offset 5, little-endian): MIME index 1,
		// audio/x-wav, then four bytes that are no wave file.
		File dir = new File(SoundManagerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File pack = new File(dir, "brokensound");
		FileOutputStream out = new FileOutputStream(pack);
		out.write(new byte[] { 1, 0, 0, 0, 5, 0, 0, 0, 1, 9, 9, 9, 9 });
		out.close();
		try {
			GameScreen.hasSelection = true;
			SoundManager.initSlots(0);
			SoundManager.load("/no-such-pack", 2);
			SoundManager.load("/brokensound", 1);
			SoundManager.load("/brokensound", 0);
			assertFalse(SoundManager.isLoaded(2) || SoundManager.isLoaded(1));
			assertTrue(SoundManager.isLoaded(0));
			for (int id = 0; id < 3; id++) {
				SoundManager.play(id);
				assertFalse(SoundManager.isReady());
			}
		} finally {
			pack.delete();
		}
	}
}
