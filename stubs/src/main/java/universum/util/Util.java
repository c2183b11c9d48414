// Stand-in for the game engine's API (no registry serves the engine): its random numbers.
package universum.util;

import java.util.Random;

public class Util {

	private static Random random = new Random();

	/** A random int in [0, n). */
	public static int rnd(int n) {
		return random.nextInt(n);
	}

	/** Set by the stand-in engine, so that a game is the same for the same seed. */
	public static void setSeed(long seed) {
		random = new Random(seed);
	}
}
