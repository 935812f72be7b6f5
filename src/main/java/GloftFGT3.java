/*
 * Runs the MIDlet lifecycle: the constructor publishes the instance statically, and startApp
 * builds one GameScreen, shows it and starts it on its own thread. Later startApp calls only show
 * it again, while pauseApp and destroyApp pass control to GameScreen's static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFGT3 extends MIDlet {

	public GloftFGT3() {
		super();
		// Other classes, such as UrlOpener, reach app properties and platformRequest through this
		// field.
		GloftFGT3.instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		// The game thread is started only on the first call, so a resume after pause never starts
		// a second loop.
		if (gameLoop == null) {
			gameLoop = new GameScreen();
			display.setCurrent(gameLoop);
			new Thread(gameLoop).start();
		} else {
			display.setCurrent(gameLoop);
		}
	}

	public final void pauseApp() {
		GameScreen.pauseGame();
	}

	public final void destroyApp(boolean _flag) {
		if (gameLoop != null)
			GameScreen.exitGame();
		GloftFGT3.this.notifyDestroyed();
	}

	static GloftFGT3 instance;
	static GameScreen gameLoop = null;
	private static Display display = null;

}
