import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaseCanvasTest {

	// A canvas whose frame records what the game would read about slot 1 (UP) in that frame.
	static class Screen extends BaseCanvas {
		boolean down;
		boolean pressed;
		int key;

		void boot() {
		}

		void tick() {
			down = isKeyDown(1);
			pressed = isKeyPressed(1);
			key = pollKey();
		}
	}

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	// A press is an edge in the next frame only and a level while held; a tap that ends before
	// the next frame is still seen in that frame, both as an edge and as held.
	@Test
	public void keysLatchPerFrame() {
		Screen screen = new Screen();
		Graphics g = Image.createImage(8, 8).getGraphics();
		screen.keyPressed(50); // '2' starts as UP
		screen.paint(g);
		assertTrue(screen.down && screen.pressed);
		assertEquals(1, screen.key);
		screen.paint(g);
		assertTrue(screen.down);
		assertFalse(screen.pressed);
		assertEquals(0, screen.key);
		screen.keyReleased(50);
		screen.paint(g);
		assertFalse(screen.down);
		screen.keyPressed(-1); // the UP key, through its game action
		screen.keyReleased(-1);
		screen.paint(g);
		assertTrue(screen.down && screen.pressed);
		screen.paint(g);
		assertFalse(screen.down || screen.pressed);
	}

	@Test
	public void fixedPointIs12Bits() {
		assertEquals(3 << 12, BaseCanvas.toFixed(3));
		assertEquals(-2, BaseCanvas.fromFixed(-5000));
		assertEquals(BaseCanvas.toFixed(6), BaseCanvas.mulFixed(BaseCanvas.toFixed(3), BaseCanvas.toFixed(2)));
		assertEquals(6144, BaseCanvas.divFixed(BaseCanvas.toFixed(3), BaseCanvas.toFixed(2)));
	}

	// A turn is 4096 units.
	@Test
	public void trigOverOneTurn() {
		assertEquals(0, BaseCanvas.sin(0));
		assertEquals(4096, BaseCanvas.sin(1024));
		assertEquals(-4096, BaseCanvas.sin(-1024));
		assertEquals(2896, BaseCanvas.sin(512));
		assertEquals(4096, BaseCanvas.cos(4096));
		assertEquals(-4096, BaseCanvas.cos(2048));
		assertEquals(4096, BaseCanvas.slopeOf(512));
		assertEquals(1024, BaseCanvas.toAngle(90));
	}

	@Test
	public void intersectFindsTheCrossing() {
		assertEquals(0, BaseCanvas.intersect(0, 0, 4, 0, 5, -5, 5, 5));
		assertEquals(0, BaseCanvas.intersect(0, 10, 10, 10, 5, -5, 5, 5));
		assertTrue(BaseCanvas.intersect(0, 0, 10, 4, 5, -5, 5, 5) != 0);
		assertEquals(5, BaseCanvas.hitX);
		assertEquals(2, BaseCanvas.hitY);
	}

	@Test
	public void recordRoundTrip() {
		assertNull(BaseCanvas.loadRecord("BaseCanvasTest"));
		BaseCanvas.saveRecord("BaseCanvasTest", new byte[] { 1, 2, 3 });
		BaseCanvas.saveRecord("BaseCanvasTest", new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 }, BaseCanvas.loadRecord("BaseCanvasTest"));
	}

	// The store opens, but has no price, a purchase request fails and credits nothing.
	@Test
	public void billingAnswersUnpaid() {
		assertTrue(BaseCanvas.initIap());
		assertNull(BaseCanvas.getPriceString(1));
		BaseCanvas.requestPurchase(1, "Cash");
		assertEquals(3, BaseCanvas.getPurchaseStatus());
		assertEquals(0, BaseCanvas.getPurchasedPack());
		assertFalse(BaseCanvas.verifyCode(12345));
	}
}
