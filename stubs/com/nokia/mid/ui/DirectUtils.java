/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written over MIDP so the game
 * builds and runs where the Nokia library is not available. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	/** Wraps a MIDP Graphics in the DirectGraphics stand-in that draws through it. */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
