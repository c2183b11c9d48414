// Stand-in for the game engine's API (no registry serves the engine): what a plug-in being implements.
package universum.bi;

public interface Being {

	void reinit(UserGameInfo info);

	String getName();

	String getOwnerName();

	BeingParams getParams();

	void processEvent(BeingInterface bi, Event e);

	/** The being's action for this turn, or null for none. */
	Event makeTurn(BeingInterface bi);
}
