/**
 * Saved-profile query of the game screen.
 */
final class Profile {

	// True when the save record that GameScreen.saveGame writes is in the record store.
	static boolean exists() {
		return BaseCanvas.loadRecord("FerrariGT3") != null;
	}
}
