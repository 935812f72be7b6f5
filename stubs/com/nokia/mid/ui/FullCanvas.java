/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written over MIDP's Canvas so
 * the game builds and runs where the Nokia library is not available: a canvas that covers the
 * whole screen, soft-key area included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
