// Stand-in for the game engine's API (no registry serves the engine): a being's mass and speed.
package universum.bi;

public class BeingParams {

	public float M;
	public float S;
	public Object parameter;

	public BeingParams(float M, float S) {
		this.M = M;
		this.S = S;
	}
}
