// Stand-in for the game engine's API (no registry serves the engine): an event or an action.
package universum.bi;

public class Event {

	private final EventKind kind;
	private final Object param;
	private final Object param2;

	public Event(EventKind kind, Object param) {
		this(kind, param, null);
	}

	public Event(EventKind kind, Object param, Object param2) {
		this.kind = kind;
		this.param = param;
		this.param2 = param2;
	}

	public EventKind kind() {
		return kind;
	}

	public Object param() {
		return param;
	}

	public Object param2() {
		return param2;
	}
}
