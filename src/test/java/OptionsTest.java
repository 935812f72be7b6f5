import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Job 6: the main menu's options (state 19) switch sound effects, vibration and units; with effects
 * off no effect is started, and vibration goes to Display.vibrate.
 */
public class OptionsTest {

	@Test
	public void optionsSwitchAndTakeEffect() throws Exception {
		Game.start();
		Game.waitState(3, 30000);
		// the emulated phone, with its vibrate calls counted
		final Device device = DeviceFactory.getDevice();
		final Vector vibrations = new Vector();
		Field current = DeviceFactory.class.getDeclaredField("device");
		current.setAccessible(true);
		current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("vibrate"))
					vibrations.addElement(args[0]);
				return m.invoke(device, args);
			}
		}));
		Game.press(Game.FIRE);
		Game.waitState(12, 5000);
		Game.press(Game.FIRE);
		Game.waitState(15, 5000);
		Game.toTextMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // sound effects off
		assertFalse(((Boolean) Game.get("hasSelection")).booleanValue());
		SoundManager.releasePlayer(); // as when the last sound ends
		Game.press(Game.DOWN);
		Game.press(Game.UP);
		Game.press(Game.DOWN); // the cursor sounds are not played
		Field playState = SoundManager.class.getDeclaredField("playState");
		playState.setAccessible(true);
		assertEquals(0, ((int[]) playState.get(null))[0]);
		Game.press(Game.FIRE); // vibration off: still
		Game.press(Game.FIRE); // vibration on: the phone vibrates
		assertEquals(1, vibrations.size());
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // units: miles
		assertFalse(((Boolean) Game.get("iconSent")).booleanValue());
	}
}
