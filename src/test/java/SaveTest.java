import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: progress and options go to the save record and come back when the loading state
 * (0) reads it at the next start; a damaged record starts a fresh profile.
 */
public class SaveTest {

	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void progressAndOptionsComeBackAtTheNextStart() throws Exception {
		Game.waitState(3, 30000);
		Game.press(Game.FIRE);
		Game.waitState(12, 5000);
		Game.press(Game.FIRE);
		Game.waitState(15, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(19, 5000);
		Game.sleep(1000);
		set("coinCount2", new Integer(123456)); // money won in races
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // vibration off, saved
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // units switched, saved
		restart();
		assertEquals(123456, ((Integer) Game.get("coinCount2")).intValue());
		assertFalse(((Boolean) Game.get("playChecked")).booleanValue());
		assertFalse(((Boolean) Game.get("iconSent")).booleanValue());
	}

	@Test
	public void aDamagedRecordStartsAFreshProfile() throws Exception {
		Game.waitState(3, 30000);
		set("coinCount2", new Integer(7));
		String name = saveName();
		BaseCanvas.saveRecord(name, new byte[2048]);
		restart();
		assertEquals(50000, ((Integer) Game.get("coinCount2")).intValue());
		assertTrue(((Boolean) Game.get("playChecked")).booleanValue());
		assertEquals(2048, BaseCanvas.loadRecord(name + "_bak").length);
	}

	/** As after quitting: the fields are set back, and the game runs its loading state again. */
	private static void restart() throws Exception {
		Display.getDisplay(GloftFGT3.instance).callSerially(new Runnable() {
			public void run() {
				try {
					set("coinCount2", new Integer(0));
					set("playChecked", Boolean.TRUE);
					set("iconSent", Boolean.TRUE);
					Method enter = GameScreen.class.getDeclaredMethod("enterState", new Class[] {int.class, boolean.class});
					enter.setAccessible(true);
					enter.invoke(null, new Object[] {new Integer(0), Boolean.FALSE});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Game.waitState(0, 5000);
		Game.waitState(2, 10000);
	}

	/** The save record's name, as the game stored it (the one that is not the backup). */
	private static String saveName() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; i < names.length; i++)
			if (!names[i].endsWith("_bak"))
				return names[i];
		return null;
	}

	private static void set(String field, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}
}
