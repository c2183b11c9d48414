// Stand-in for the game engine's API (no registry serves the engine): what reinit is told of a new game.
package universum.bi;

public class UserGameInfo {

	public enum GameKind { SINGLE, DUEL, JUNGLE }

	public int maxTurns;
	public GameKind kind;
}
