// Stand-in for the game engine's API (no registry serves the engine): the size of the map being played.
package universum.bi;

public class Constants {

	private static int width;
	private static int height;

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	/** Set by the stand-in engine when it builds a map. */
	public static void setSize(int w, int h) {
		width = w;
		height = h;
	}
}
