// Stand-in for the game engine's API (no registry serves the engine): the kinds of events and actions.
package universum.bi;

public enum EventKind {
	BEING_BORN, BEING_DEAD, BEING_ATTACKED,
	ACTION_MOVE_TO, ACTION_EAT, ACTION_BORN, ACTION_ATTACK, ACTION_GIVE
}
