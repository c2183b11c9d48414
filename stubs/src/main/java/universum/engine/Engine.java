// Stand-in for the game engine (no registry serves it): loads a being class by name and plays it on
// a wrapping map of food by plain rules. It is not the real engine.
package universum.engine;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Constants;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo;
import universum.util.Util;

public class Engine implements BeingInterface {

	private static class Entity {
		Integer id;
		Object owner;
		Being being;
		float mass;
		float speed;
		float energy;
		Cell cell;
	}

	private static class Cell implements PointInfo {
		final Location location;
		float count;
		float maxCount;
		float growthRate;
		final List<Entity> entities = new ArrayList<>();

		Cell(Location location) {
			this.location = location;
		}

		public Location getLocation() {
			return location;
		}

		public float getCount(Being b) {
			return count;
		}

		public float getMaxCount(Being b) {
			return maxCount;
		}

		public float getGrowthRate(Being b) {
			return growthRate;
		}

		public Integer[] getEntities(Being b, Integer[] ids) {
			List<Integer> list = new ArrayList<>();
			for (Entity e : entities) {
				list.add(e.id);
			}
			return list.toArray(ids);
		}
	}

	private final int width;
	private final int height;
	private final Cell[][] cells;
	private final Random random;
	private final Map<Integer, Entity> entities = new TreeMap<>();
	private final Map<Being, Entity> byBeing = new IdentityHashMap<>();
	private final Object player = new Object();
	private int nextId = 1;
	private int turn;
	private int born;
	private int dead;
	private final int[] actions = new int[EventKind.values().length];

	public Engine(int width, int height, long seed) {
		this.width = width;
		this.height = height;
		cells = new Cell[width][height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				cells[x][y] = new Cell(new Location(x, y));
			}
		}
		random = new Random(seed);
		Constants.setSize(width, height);
		Util.setSeed(seed);
	}

	/** Usage: Engine BEING_CLASS SINGLE|DUEL|JUNGLE TURNS SEED */
	public static void main(String[] args) throws Exception {
		play(args);
		System.exit(0); // the run ends with the game, even while a being's window is open
	}

	/** Plays one game with main's arguments. */
	public static void play(String[] args) throws Exception {
		Being first = (Being) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		UserGameInfo.GameKind kind = UserGameInfo.GameKind.valueOf(args[1]);
		int turns = Integer.parseInt(args[2]);
		Engine engine = new Engine(40, 40, Long.parseLong(args[3]));
		Random random = engine.random;
		for (int x = 0; x < engine.width; x++) {
			for (int y = 0; y < engine.height; y++) {
				if (random.nextInt(8) == 0) {
					float max = 5 + 15 * random.nextFloat();
					engine.setFood(x, y, max * random.nextFloat(), max, 0.05f + 0.3f * random.nextFloat());
				}
			}
		}
		engine.newGame(first, kind, turns);
		engine.addBeing(first, random.nextInt(engine.width), random.nextInt(engine.height),
				first.getParams().M / 2);
		int owners = kind == UserGameInfo.GameKind.DUEL ? 1 : kind == UserGameInfo.GameKind.JUNGLE ? 3 : 0;
		for (int o = 0; o < owners; o++) {
			Object owner = new Object();
			for (int i = 0; i < 5; i++) {
				engine.addForeign(owner, random.nextInt(engine.width), random.nextInt(engine.height), 5, 2.5f);
			}
		}
		for (int t = 1; t <= turns; t++) {
			engine.turn();
			if (t % 25 == 0) {
				engine.printStatus();
			}
		}
	}

	private void printStatus() {
		int own = 0;
		for (Entity e : entities.values()) {
			if (e.owner == player) {
				own++;
			}
		}
		System.out.println("turn " + turn + ": beings " + own + ", born " + born + ", dead " + dead
				+ "; move " + actions[EventKind.ACTION_MOVE_TO.ordinal()]
				+ ", eat " + actions[EventKind.ACTION_EAT.ordinal()]
				+ ", born " + actions[EventKind.ACTION_BORN.ordinal()]
				+ ", give " + actions[EventKind.ACTION_GIVE.ordinal()]
				+ ", attack " + actions[EventKind.ACTION_ATTACK.ordinal()]
				+ "; foreign " + (entities.size() - own));
	}

	public void setFood(int x, int y, float count, float maxCount, float growthRate) {
		Cell c = cells[x][y];
		c.count = count;
		c.maxCount = maxCount;
		c.growthRate = growthRate;
	}

	/** Tells the being of a new game, as the engine does before it places the first being. */
	public void newGame(Being being, UserGameInfo.GameKind kind, int maxTurns) {
		UserGameInfo info = new UserGameInfo();
		info.kind = kind;
		info.maxTurns = maxTurns;
		being.reinit(info);
	}

	/** Places a being of the player with its own params and sends it BEING_BORN. */
	public Integer addBeing(Being being, int x, int y, float energy) {
		BeingParams p = being.getParams();
		Entity e = place(player, being, cells[x][y], p.M, p.S, energy);
		being.processEvent(this, new Event(EventKind.BEING_BORN, p));
		return e.id;
	}

	/** Places an entity of another owner, which stands still and attacks or eats. */
	public Integer addForeign(Object owner, int x, int y, float mass, float energy) {
		return place(owner, null, cells[x][y], mass, 0, energy).id;
	}

	/** Plays one turn: food grows, every entity acts in id order, then each pays for its mass. */
	public void turn() {
		turn++;
		for (Cell[] column : cells) {
			for (Cell c : column) {
				c.count = Math.min(c.maxCount, c.count + c.growthRate);
			}
		}
		for (Entity e : new ArrayList<>(entities.values())) {
			if (e.being == null) {
				actForeign(e);
			} else {
				apply(e, e.being.makeTurn(this));
			}
		}
		for (Entity e : new ArrayList<>(entities.values())) {
			e.energy -= 0.001f * e.mass;
			if (e.energy <= 0) {
				if (e.being != null) {
					dead++;
					e.being.processEvent(this, new Event(EventKind.BEING_DEAD, null));
					byBeing.remove(e.being);
				}
				entities.remove(e.id);
				e.cell.entities.remove(e);
			}
		}
	}

	private Entity place(Object owner, Being being, Cell cell, float mass, float speed, float energy) {
		Entity e = new Entity();
		e.id = nextId++;
		e.owner = owner;
		e.being = being;
		e.mass = mass;
		e.speed = speed;
		e.energy = energy;
		e.cell = cell;
		cell.entities.add(e);
		entities.put(e.id, e);
		if (being != null) {
			byBeing.put(being, e);
		}
		return e;
	}

	private void actForeign(Entity e) {
		for (Entity other : e.cell.entities) {
			if (other.owner != e.owner) {
				attack(e, other);
				return;
			}
		}
		eat(e, e.mass);
	}

	private void apply(Entity e, Event action) {
		if (action == null) {
			return;
		}
		actions[action.kind().ordinal()]++;
		switch (action.kind()) {
		case ACTION_MOVE_TO:
			Location to = (Location) action.param();
			if (distance(e.cell.location, to) <= e.speed) {
				e.cell.entities.remove(e);
				e.cell = cell(to.getX(), to.getY());
				e.cell.entities.add(e);
				e.energy -= 0.01f * e.speed;
			}
			break;
		case ACTION_EAT:
			eat(e, ((Number) action.param()).floatValue());
			break;
		case ACTION_BORN:
			BeingParams p = (BeingParams) action.param();
			Being child;
			try {
				child = e.being.getClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
			float half = e.energy / 2;
			e.energy -= half;
			place(e.owner, child, e.cell, p.M, p.S, half);
			born++;
			child.processEvent(this, new Event(EventKind.BEING_BORN, p));
			break;
		case ACTION_GIVE:
			Entity to2 = entities.get(action.param());
			if (to2 != null && to2.cell == e.cell) {
				float amount = Math.max(0, Math.min(((Number) action.param2()).floatValue(), e.energy));
				e.energy -= amount;
				to2.energy = Math.min(to2.mass, to2.energy + amount);
			}
			break;
		case ACTION_ATTACK:
			Entity target = entities.get(action.param());
			if (target != null && target.cell == e.cell && target.owner != e.owner) {
				attack(e, target);
			}
			break;
		default:
			break;
		}
	}

	private void eat(Entity e, float asked) {
		float taken = Math.min(Math.min(asked, 0.1f * e.mass), Math.min(e.mass - e.energy, e.cell.count));
		if (taken > 0) {
			e.cell.count -= taken;
			e.energy += taken;
		}
	}

	private void attack(Entity attacker, Entity target) {
		float taken = Math.max(0, Math.min(0.2f * attacker.mass, target.energy));
		target.energy -= taken;
		attacker.energy = Math.min(attacker.mass, attacker.energy + taken);
		if (target.being != null) {
			target.being.processEvent(this, new Event(EventKind.BEING_ATTACKED, attacker.id));
		}
	}

	private List<Location> around(Being b, int from, int to) {
		Location c = getLocation(b);
		List<Location> res = new ArrayList<>();
		for (int dx = -to; dx <= to; dx++) {
			for (int dy = -to; dy <= to; dy++) {
				if (Math.max(Math.abs(dx), Math.abs(dy)) >= from) {
					res.add(createLocation(c.getX() + dx, c.getY() + dy));
				}
			}
		}
		return res;
	}

	public Location getLocation(Being b) {
		return byBeing.get(b).cell.location;
	}

	public float getEnergy(Being b) {
		return byBeing.get(b).energy;
	}

	public Integer getId(Being b) {
		return byBeing.get(b).id;
	}

	public Object getOwner(Being b, Integer id) {
		return entities.get(id).owner;
	}

	public float getMass(Being b, Integer id) {
		return entities.get(id).mass;
	}

	public PointInfo getPointInfo(Being b) {
		return byBeing.get(b).cell;
	}

	public List<PointInfo> getNeighbourInfo(Being b) {
		List<PointInfo> res = new ArrayList<>();
		for (Location l : around(b, 1, 1)) {
			res.add(cells[l.getX()][l.getY()]);
		}
		return res;
	}

	public List<Location> getReachableLocations(Being b) {
		return around(b, 1, (int) byBeing.get(b).speed);
	}

	public float distance(Location a, Location b) {
		int dx = Math.abs(a.getX() - b.getX());
		int dy = Math.abs(a.getY() - b.getY());
		return Math.max(Math.min(dx, width - dx), Math.min(dy, height - dy));
	}

	public Location createLocation(int x, int y) {
		return cell(x, y).location;
	}

	/** The cell at x, y, wrapped onto the map. */
	private Cell cell(int x, int y) {
		return cells[Math.floorMod(x, width)][Math.floorMod(y, height)];
	}

	public int getTurnsCount() {
		return turn;
	}

	public void log(Being b, String message) {
		System.out.println("  " + getId(b) + ": " + message);
	}
}
