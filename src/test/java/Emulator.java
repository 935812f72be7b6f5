import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the smallest MicroEmulator set-up under which MIDP classes work in a plain JVM
 * (java.awt.headless=true is enough). Emulator.start() (once per JVM; later calls do nothing)
 * installs MicroEmulator's J2SE device with its default profile (176x220), unless a device is
 * there already, so Canvas, Image and Graphics work, and makes itself the MicroEmulator behind
 * MIDletBridge with a record store kept in memory, so RecordStore works. No MIDlet is started: there are no app properties, platform
 * requests answer false and notifyDestroyed does nothing. MicroEmulator leaves a timer thread
 * running, so a plain main() that uses it must end with System.exit (JUnit's runners do).
 */
final class Emulator implements EmulatorContext, MicroEmulator {

	private static Emulator emulator;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	private final RecordStoreManager recordStores = new MemoryRecordStoreManager();

	static synchronized void start() {
		if (emulator != null) {
			return;
		}
		emulator = new Emulator();
		// Another test may have installed a device already.
		if (DeviceFactory.getDevice() == null) {
			J2SEDevice device = new J2SEDevice();
			DeviceFactory.setDevice(device);
			device.init(emulator, DeviceImpl.DEFAULT_LOCATION);
		}
		if (MIDletBridge.getMicroEmulator() == null) {
			MIDletBridge.setMicroEmulator(emulator);
		}
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public InputStream getResourceAsStream(String name) {
		return Emulator.class.getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		return false;
	}

	public RecordStoreManager getRecordStoreManager() {
		return recordStores;
	}

	public Launcher getLauncher() {
		return null;
	}

	public String getAppProperty(String key) {
		return null;
	}

	public void notifyDestroyed(MIDletContext context) {
	}

	public void destroyMIDletContext(MIDletContext context) {
	}

	public int checkPermission(String permission) {
		return 1;
	}
}
