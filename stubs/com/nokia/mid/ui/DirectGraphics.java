/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written as a class over
 * MIDP's Graphics so the game builds and runs where the Nokia library is not available. It draws
 * for real: flipped and rotated images, 4444 pixel arrays, ARGB colours. Only the members the game
 * calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** MIDP has no alpha for plain fills, so the colour's RGB part is kept. */
	public void setARGBColor(int argb) {
		g.setColor(argb & 0xFFFFFF);
	}

	/** Draws image with a Nokia manipulation (flips plus a counter-clockwise rotation). */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (manipulation == 0) {
			g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			return;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws a 4444 ARGB pixel array, flipped or rotated as the manipulation says. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col] & 0xFFFF;
				int a = transparency ? (p >> 12) & 0xF : 0xF;
				argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
						| ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
			}
		}
		if (manipulation == 0) {
			g.drawRGB(argb, 0, width, x, y, width, height, true);
			return;
		}
		Image img = Image.createRGBImage(argb, width, height, true);
		g.drawRegion(img, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Nokia flips apply before the counter-clockwise rotation; MIDP transforms are clockwise. */
	private static int transform(int manipulation) {
		boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean v = (manipulation & FLIP_VERTICAL) != 0;
		int rot = manipulation & 0x1FF;
		if (h && v) {
			h = v = false;
			rot += 180;
		}
		switch (rot % 360) {
		case 90:
			return h ? Sprite.TRANS_MIRROR_ROT270 : v ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
		case 180:
			return h ? Sprite.TRANS_MIRROR_ROT180 : v ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180;
		case 270:
			return h ? Sprite.TRANS_MIRROR_ROT90 : v ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
		default:
			return h ? Sprite.TRANS_MIRROR : v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
		}
	}
}
