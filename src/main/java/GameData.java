/**
 * Game-wide value set by GameScreen: the screen index the new-game command (2072) resets to 0.
 */
final class GameData {

	static int screenIndex;
}
