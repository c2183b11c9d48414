/*
 * Implements the game's Being callbacks by turning each engine call into a numbered event for this
 * being's own QBeingAutomata, which the constructor creates. processEvent and makeTurn each build
 * a fresh StateMachineContext holding the engine interface and pass it through EventManager. The
 * automaton reacts by updating this object's fields and storing the next action, which makeTurn
 * then returns. The static counters gcount and gdead are shared by every instance and are zeroed
 * in reinit.
 */
package ru.ifmo.qbeing;

import ru.ifmo.qbeing.common.BehaviourConstants;
import ru.ifmo.qbeing.common.BeingType;
import ru.ifmo.qbeing.global.GlobalStrategy;
import ru.ifmo.qbeing.global.UniverseInfo;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.Location;
import universum.bi.UserGameInfo;

public class QBeing implements Being, Comparable<QBeing> {
	
	/**
	 * Shared by all instances: gcount goes up on each birth event and down on each death, while
	 * gdead only goes up.
	 */
	public static int gcount = 0;
	public static int gdead = 0;
	
	private QBeing parent;
	private float mass;
	private float speed;
	private float energy;
	private int id;
	private Location location;
	/**
	 * Buffer handed to getEntities; getOthers keeps whatever array comes back as the buffer for
	 * the next call.
	 */
	private Integer[] others = new Integer[1];
	private QBeingAutomata automata;
	private Location destination;
	private Event action;
	private Integer[] entitiesHere;


	public QBeing() {
		entitiesHere = new Integer[1];
		automata = new QBeingAutomata(this);
	}
	
	public float getMass() {
		return mass;
	}
	
	public void setMass(float mass) {
		this.mass = mass;
	}
	
	@Override
	public void reinit(UserGameInfo ugi) {
		// The singletons are re-created before the game info is handed to the new strategy; the
		// counters are zeroed here because as statics they would otherwise carry over between
		// games.
		GlobalStrategy.initInstance();
		UniverseInfo.initInstance();
		GlobalStrategy.instance().initGameInfo(ugi);		
		gcount = 0;
		gdead = 0;
	}
	
	@Override
	public String getName() {
		return "QBeing3";
	}

	@Override
	public String getOwnerName() {
		return "Saltwind";
	}

	@Override
	public BeingParams getParams() {
		return new BeingParams(BehaviourConstants.MAX_MASS, BehaviourConstants.SPEED);
	}

	@Override
	public synchronized void processEvent(BeingInterface bi, Event e) {
		StateMachineContext ctx;
		switch (e.kind()) {
		// Only the birth context carries the Event, because initFromBirth reads the BeingParams
		// from it; code 100 is handled only by state 10.
		case BEING_BORN:
			++gcount;
			ctx = new StateMachineContext();
			ctx.setBeingInterface(bi);
			ctx.setEvent(e);
			EventManager.handleBeingEvent(100, this, ctx);
			break;
		// The death context holds no being; states 11 to 16 all answer 105 by notifying the
		// strategy.
		case BEING_DEAD:
			--gcount;
			gdead++;
			ctx = new StateMachineContext();
			ctx.setBeingInterface(bi);
			EventManager.handleBeingEvent(105, this, ctx);
			bi.log(this, "dead: " + gdead);
			break;
		// The summed mass of foreign beings at this point is stored under "forces" for
		// needsSupport, and the event is forwarded only in state 11, the only state that handles
		// 110.
		case BEING_ATTACKED:
			ctx = new StateMachineContext();
			ctx.setBeingInterface(bi);
			ctx.setSender(this);
			ctx.put("forces", getEnemyForces(bi));
			if (getState() == 11)
				EventManager.handleBeingEvent(110, this, ctx);
			break;
		default:
			break;
		}
	}

	@Override
	public Event makeTurn(BeingInterface bi) {
		// The being must be in the context because the automaton's checks read ctx.getBeing();
		// event 101 refreshes shared state and then runs the decision step, and handleTurn clears
		// the action first, so null is returned when no branch sets one.
		StateMachineContext ctx = new StateMachineContext();
		ctx.setBeingInterface(bi);
		ctx.setBeing(this);
		EventManager.handleBeingEvent(101, this, ctx);
		return action;
	}

	public QBeing getParent() {
		return parent;
	}
	
	public void setParent(QBeing parent) {
		this.parent = parent;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public float getEnergy() {
		return energy;
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public float getSpeed() {
		return speed;
	}

	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location l) {
		this.location = l;
	}
	
	/**
	 * Ids of the entities at this being's point, read into the reused buffer.
	 */
	public Integer[] getOthers(BeingInterface bi) {
		others = bi.getPointInfo(this).getEntities(this, others);
		return others;
	}

	public void setEnergy(float energy) {
		this.energy = energy;
	}
	
	public String toString() {
		return this.getClass().getName();
	}

	/**
	 * The negated compare orders beings by descending energy; energies 5 and 3 put the 5 first.
	 */
	@Override
	public int compareTo(QBeing me) {
		return -Float.compare(getEnergy(), me.getEnergy());
	}

	public QBeingAutomata getAutomata() {
		return automata;
	}

	public void setDestination(Location loc) {
		this.destination = loc;
	}
	
	public Location getDestination() {
		return destination;
	}

	public int getState() {
		return automata.getState();
	}

	/**
	 * Explorers top up to half their mass and state-11 eaters to 80%, each capped at
	 * MIN_FEED_ENERGY × mass; anything else gets 0. For example, an explorer with mass 10 and
	 * energy 3 gets min(MIN_FEED_ENERGY × 10, 2).
	 */
	public float beingWillEat() {
		float amount = 0;
		if (GlobalStrategy.getType(getState()) == BeingType.TYPE_EXPLORER) {
			if (getEnergy() < getMass() * 0.5f) {
				amount = Math.min(BehaviourConstants.MIN_FEED_ENERGY * getMass(), 
						0.5f * getMass() - getEnergy());
			}				
		} else if (GlobalStrategy.getType(getState()) == BeingType.TYPE_EATER 
				&& getState() == 11 && getEnergy() < getMass() * 0.8f) {
			amount = Math.min(BehaviourConstants.MIN_FEED_ENERGY * getMass(), 
					0.8f * getMass() - getEnergy());
		}
		return amount;
	}

	public void setAction(Event action) { 
		this.action = action; 
	}
	
	/**
	 * Treats the first null id as the end of the list and adds the mass of every entity whose
	 * owner differs by reference from the strategy's stored owner.
	 */
	private float getEnemyForces(BeingInterface bi) {
		entitiesHere = bi.getPointInfo(this).getEntities(this, entitiesHere);
		float forces = 0;
		Object me = GlobalStrategy.instance().getOwner(); 
		for (Integer id: entitiesHere) {
			if (id != null) {
				if (bi.getOwner(this, id) != me)
					forces += bi.getMass(this, id);				
			} else {
				break;
			}
		}
		return forces;
	}

	/**
	 * Energy left above 15% of mass: energy 4 with mass 10 gives 2.5, and the result is negative
	 * below that line.
	 */
	public float getForce() {
		return getEnergy() - getMass() * 0.15f;
	}
}
