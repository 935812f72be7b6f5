import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationPlayerTest {

	@BeforeClass
	public static void initDevice() {
		BitmapFontTest.initDevice();
	}

	// Animation 0 of the test sprite: frame 0 (red module at (1,1)), then frame 1 (blue pixel)
	// 2 to the right; each record lasts time 1 = 40 units. Played once, it ends on its last frame.
	@Test
	public void playOnceStepsFramesThenFinishes() {
		AnimationPlayer player = new AnimationPlayer();
		player.setSprite(BitmapFontTest.loadSprite());
		player.play(0, 1);
		player.setOffset(1, 0);
		player.update(39);
		assertFalse(player.isFinished());
		player.update(1);
		player.update(40);
		assertTrue(player.isFinished());
		Image img = Image.createImage(4, 1);
		BaseCanvas.graphics = img.getGraphics();
		player.draw();
		assertArrayEquals(new int[] { BitmapFontTest.WHITE, BitmapFontTest.WHITE, BitmapFontTest.WHITE, BitmapFontTest.BLUE },
				BitmapFontTest.pixels(img, 0, 0, 4));
	}
}
