import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class BitmapFontTest {

	static final int WHITE = 0xFFFFFFFF, RED = 0xFFF80000, BLUE = 0xFF0000F8;

	// A sprite in the layout BitmapFont.load parses (little-endian). Module 0 is 2x2 with red on
	// its diagonal and transparent elsewhere, module 1 is 1x1 blue. Frame 0 is module 0 at (1,1),
	// frame 1 is module 1 at (0,0). Animation 0 shows frame 0, then frame 1 moved 2 to the right.
	static final byte[] SPRITE = bytes(new int[] {
			0, 0, 0, 0, 0, 1, // unread, flags 0x01000000 (palettes and pixels follow)
			2, 0, 2, 2, 1, 1, // 2 modules: 2x2, 1x1
			2, 0, 0, 1, 1, 0, 1, 0, 0, 0, // 2 parts: module 0 at (1,1), module 1 at (0,0)
			2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 2 frames of 1 part, 8 skipped
			2, 0, 0, 1, 0, 0, 0, 1, 1, 2, 0, 0, // 2 animation records: frame, time, x, y, flags
			1, 0, 2, 0, 0, 0, // 1 animation of 2 records from record 0
			0x15, 0x55, 1, 3, 0, 0, 0, 0xFC, 0x1F, 0x80, // ARGB1555: transparent, red, blue
			0, 0x16, 2, 0, 0x10, 0x01, 1, 0, 0x20 }); // 4 bits per pixel; modules' pixel runs

	static byte[] bytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	// MIDP images need a device; this is MicroEmulator's J2SE device without a window.
	@BeforeClass
	public static void initDevice() {
		if (DeviceFactory.getDevice() != null) return;
		J2SEDevice device = new J2SEDevice();
		device.init(new EmulatorContext() {
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return BitmapFontTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		DeviceFactory.setDevice(device);
		BitmapFont.pixelBuffer = new int[64];
	}

	static BitmapFont loadSprite() {
		BitmapFont sprite = new BitmapFont();
		sprite.load(SPRITE, 0, 0, -1);
		return sprite;
	}

	static int[] pixels(Image img, int x, int y, int w) {
		int[] rgb = new int[w];
		img.getRGB(rgb, 0, w, x, y, w, 1);
		return rgb;
	}

	// The transparent pixels of a module leave the background as it was.
	@Test
	public void loadsAndDrawsFrameWithTransparency() {
		Image img = Image.createImage(4, 4);
		loadSprite().drawGlyphParts(img.getGraphics(), 0, 0, 0, 0);
		assertArrayEquals(new int[] { WHITE, RED, WHITE, WHITE }, pixels(img, 0, 1, 4));
		assertArrayEquals(new int[] { WHITE, WHITE, RED, WHITE }, pixels(img, 0, 2, 4));
	}

	// At 200% the frame's bounds (1,1)-(3,3) become (2,2)-(6,6), each source pixel a 2x2 block.
	@Test
	public void drawScaledScalesAboutReferencePoint() {
		Image img = Image.createImage(8, 8);
		loadSprite().drawScaled(img.getGraphics(), 0, 0, 0, 200);
		assertArrayEquals(new int[] { WHITE, RED, RED, WHITE, WHITE, WHITE }, pixels(img, 1, 3, 6));
		assertArrayEquals(new int[] { WHITE, WHITE, WHITE, RED, RED, WHITE }, pixels(img, 1, 4, 6));
	}

	// Every char maps to animation record 0 (frame 0, bounds x 1..3). Advance = right - 2 * left +
	// tracking = 3 - 2 + 1 = 2, so "AA" is 3 wide (the last tracking is dropped) and a space adds
	// space advance - tracking = 2: "AA AA" is 9 wide and just fits width 9.
	@Test
	public void wrapLinesBreaksAtLastFittingSpace() {
		BitmapFont font = loadSprite();
		int[] data = new int[4 + 128];
		data[0] = 1;
		data[3] = 3;
		font.setData(data);
		short[] lines = font.wrapLines("AA AA AA", 9);
		assertEquals(2, lines[0]);
		assertEquals(5, lines[1]);
		assertEquals(8, lines[3]);
		assertEquals("AA AA\nAA", font.wrapText("AA AA AA", 9));
	}

	// A backslash that ends the text is no palette escape: it is drawn like any other character
	// (frame 0, the red diagonal from (1,1)).
	@Test
	public void trailingBackslashIsDrawnAsGlyph() {
		BitmapFont font = loadSprite();
		font.setData(new int[4 + 128]);
		Image img = Image.createImage(4, 4);
		font.drawText(img.getGraphics(), "\\", 0, 0, 0);
		assertArrayEquals(new int[] { WHITE, RED, WHITE, WHITE }, pixels(img, 0, 1, 4));
	}
}
