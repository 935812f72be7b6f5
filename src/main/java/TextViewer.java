import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's extra-menu module, outside code linked into the game. It has no extra
 * menu to offer, so both enable queries answer false and GameScreen hides the module's rows of
 * layout 13. Its text page (state 23) and its exit step work: setText opens a page, handleKey
 * scrolls it and reports when the player leaves, paint draws it in the device font, and finish
 * ends the MIDlet once setState(0) asked for it.
 */
final class TextViewer {

	// Key codes GameScreen hands to handleKey (0 = no key).
	private static final int KEY_UP = 21;
	private static final int KEY_LEFT = 23;
	private static final int KEY_RIGHT = 24;
	private static final int KEY_SELECT = 25;
	private static final int KEY_BACK = 26;
	private static final int KEY_DOWN = 32;

	private static String[] lines = new String[0];
	private static int topLine;
	private static int state;

	static boolean isOptionEnabled() {
		return false;
	}

	static boolean isExtraEnabled() {
		return false;
	}

	// Breaks the text into lines that fit the 240-pixel screen less a 10-pixel margin each side;
	// '\n' also ends a line.
	static void setText(String text) {
		Font font = Font.getDefaultFont();
		Vector v = new Vector();
		int start = 0;
		int end = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '\n') {
				if (end > start && font.substringWidth(text, start, i - start) > 220) {
					v.addElement(text.substring(start, end));
					start = end + 1;
				}
				if (i < text.length() && text.charAt(i) == '\n' || i == text.length()) {
					v.addElement(text.substring(start, i));
					start = i + 1;
				}
				end = i;
			}
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		topLine = 0;
		state = 1;
	}

	// Up/down move one line, left/right one page; select or back leave the page (true).
	static boolean handleKey(int key) {
		int page = 300 / Font.getDefaultFont().getHeight();
		if (key == KEY_UP) {
			topLine--;
		} else if (key == KEY_DOWN) {
			topLine++;
		} else if (key == KEY_LEFT) {
			topLine -= page;
		} else if (key == KEY_RIGHT) {
			topLine += page;
		} else if (key == KEY_SELECT || key == KEY_BACK) {
			return true;
		}
		topLine = Math.max(0, Math.min(topLine, lines.length - page));
		return false;
	}

	static void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		for (int i = topLine, y = 10; i < lines.length && y + font.getHeight() <= 310; i++, y += font.getHeight()) {
			g.drawString(lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The page is dropped, so the last frame finish draws is blank.
	static void prepareExit() {
		lines = new String[0];
	}

	static void setState(int newState) {
		state = newState;
	}

	static void finish(Graphics g) {
		paint(g);
		if (state == 0) {
			GloftFGT3.instance.destroyApp(true);
		}
	}
}
