/*
 * Keeps a lock-guarded tally of the player's beings by role and decides when they change role.
 * Every role change goes through changeState, which moves the being between the per-type counters
 * and sets. Leaving state 11 removes it from its colony's supplier list, entering 11 adds it as a
 * supplier, and entering 14 records where it starts exploring. The per-game limits are set by
 * initGameInfo; until it runs, maxExplorerSteps is 0, so checkStep treats every turn as past the
 * exploring limit. Location and energy bookkeeping goes to the UniverseInfo singleton, and colony
 * membership goes to ColonyControl.
 */
package ru.ifmo.qbeing.global;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ifmo.qbeing.EventManager;
import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.StateMachineContext;
import ru.ifmo.qbeing.StrategyAutomata;
import ru.ifmo.qbeing.common.BehaviourConstants;
import ru.ifmo.qbeing.common.BeingType;
import ru.ifmo.qbeing.common.BeingUtil;
import ru.ifmo.qbeing.common.LocationInfo;

import universum.bi.BeingInterface;
import universum.bi.Constants;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo;

public class GlobalStrategy {

	/**
	 * Created lazily by instance(); calling initInstance again replaces it and discards all
	 * counters and colony state.
	 */
	protected static GlobalStrategy instance;
	/**
	 * Static, so it survives initInstance.
	 */
	private static MyDebugInfo debugInfo;			// one window for the whole run
	
	protected ColonyControl colonyControl;			// контроль колоний
	
	/**
	 * Kept separately from the per-type sets: incBeingCount raises it and beingDead lowers it.
	 */
	protected int beingCount;						// всего бессмертных
	/**
	 * Changed together with beingsByType by incBeingTypeCount and decBeingTypeCount; a missing key
	 * reads as 0.
	 */
	protected Map<BeingType, Integer> beingTypeCount;
	protected Map<BeingType, Set<QBeing>> beingsByType;

	protected boolean exploringFinished = false;	// исследование закончилось
	private Object owner;
	private int maxTurns;
	private int maxExplorerSteps;
	/**
	 * The turn on which growth was last added to known locations, so growth is applied at most
	 * once per turn however many beings call checkStep.
	 */
	private int lastKnownLocationsUpdatedTurn;
	/**
	 * Fraction of the width × height cells that must be known before exploring ends; set per game
	 * kind.
	 */
	private float exploredRate;
	
	/**
	 * Each of the three game kinds handled in initGameInfo sets this to true.
	 */
	public boolean heal;
	private StrategyAutomata automata;
	
	public GlobalStrategy() {
		automata = new StrategyAutomata(this);
		colonyControl = new ColonyControl();
		
		beingsByType = new HashMap<>();
		beingCount = 0;
		beingTypeCount = new HashMap<>();
	}
	
	public static synchronized void initInstance() {
		instance = new GlobalStrategy();
	}
	
	public static synchronized GlobalStrategy instance() {
		if (instance == null) initInstance();
		return instance;
	}

	/**
	 * Ends exploring once the turn count passes maxExplorerSteps or the known locations reach
	 * exploredRate of the map. For example, a 100×100 map with rate 0.5 ends it at 5000 known
	 * cells. The flag makes the conversion happen only once through this path.
	 */
	public void checkExploringFinished(BeingInterface bi) {
		if (exploringFinished) return;
		if (bi.getTurnsCount() > maxExplorerSteps ||
				UniverseInfo.instance().getExploredLocationCount() >= getExploredRate()*Constants.getWidth()*Constants.getHeight()) {
			convertExplorersToEaters(bi);
			exploringFinished = true;	
		}
	}

	/**
	 * The set is copied to an array first because changeState removes each being from this same
	 * set while the loop runs. Each explorer is moved to state 13, an eater type, in the tallies,
	 * and then gets event 107.
	 */
	private void convertExplorersToEaters(BeingInterface bi) {
		Set<QBeing> explorers = getBeingsByType(BeingType.TYPE_EXPLORER);
		QBeing[] explorersList = explorers.toArray(new QBeing[explorers.size()]);
		for (QBeing being : explorersList) {
			changeState(being.getState(), 13, being, bi);
			EventManager.handleBeingEvent(107,
					being,
					new StateMachineContext(being, bi));
		}
	}
	
	private Integer getBeingTypeCount(BeingType type) {
		Integer res = beingTypeCount.get(type);
		if (res == null) res = 0;
		return res;
	}

	/**
	 * Creates and stores an empty set on first request, so adding to or removing from the returned
	 * set updates the map.
	 */
	private Set<QBeing> getBeingsByType(BeingType type) {
		Set<QBeing> res = beingsByType.get(type);
		if (res == null) {
			res = new HashSet<>();
			beingsByType.put(type, res);
		}
		return res;
	}

	public synchronized int getBeingsByTypeCount(BeingType type) {
		return getBeingsByType(type).size();
	}
	
	/**
	 * getType returns null for states outside 11 to 15, and HashMap then files the being under a
	 * null key.
	 */
	private void incBeingTypeCount(QBeing being, int state) {
		BeingType type = getType(state);
		beingTypeCount.put(type, getBeingTypeCount(type)+1);
		getBeingsByType(type).add(being);
	}

	/**
	 * Maps states 11, 12 and 13 to eaters and 14 and 15 to explorers; every other state maps to
	 * null.
	 */
	public static BeingType getType(int state) {
		BeingType type;
		
		switch (state) {
		case 11:
		case 12:
		case 13:
			type = BeingType.TYPE_EATER;
			break;
		case 14:
		case 15:
			type = BeingType.TYPE_EXPLORER;
			break;
		default:
			type = null;
		}
		
		return type;
	}

	/**
	 * State 0 stands for a being with no recorded role yet; setInitialState passes 0, so nothing
	 * is removed.
	 */
	private void decBeingTypeCount(QBeing being, int state) {
		if (state == 0) return;
		BeingType type = getType(state);
		beingTypeCount.put(type, getBeingTypeCount(type)-1);
		getBeingsByType(type).remove(being);
	}
	
	/**
	 * Removes the being from its stored cell in UniverseInfo, from its type tally and from the
	 * total.
	 */
	public synchronized void beingDead(QBeing being) {
		UniverseInfo.instance().removeBeingFromLocation(being, being.getLocation());
		decBeingTypeCount(being, being.getState());
		beingCount--;
	}
	
	/**
	 * @return может ли быть создана тут колония
	 */

	public boolean startColonyHere(PointInfo info, QBeing being) {
		return colonyControl.setupColony(info, being);
	}

	public synchronized void colonySuplierRemoved(Location location, QBeing being) {
		colonyControl.removeColonySupplier(location, being);
	}

	private void setColonySupplier(QBeing being, BeingInterface bi) {
		colonyControl.addColonySupplier(being, bi);
	}

	/**
	 * Keeps the first non-null owner passed in; later calls leave it unchanged.
	 */
	public synchronized void setOwner(Object owner) {
		if (this.owner == null) this.owner = owner;
	}
	
	public synchronized Object getOwner() {
		return owner;
	}

	public synchronized void checkStep(BeingInterface bi) {
		checkGameState(bi, bi.getTurnsCount());
	}

	/**
	 * From turn maxExplorerSteps on, any remaining explorers are converted to eaters on each call.
	 */
	private void checkGameState(BeingInterface bi, int turn) {
		if (turn >= maxExplorerSteps) {
			convertExplorersToEaters(bi);
			exploringFinished = true;
		}
		// Growth at known locations is applied once per distinct turn number, and the debug window
		// is refreshed at the same time.
		if (lastKnownLocationsUpdatedTurn != turn) {
			UniverseInfo.instance().updateEnergyAtKnownLocations();
			if (debugInfo != null) debugInfo.updateData();
			lastKnownLocationsUpdatedTurn = turn;
		}
	}
	
	public synchronized void initGameInfo(UserGameInfo gameInfo) {
		maxTurns = gameInfo.maxTurns;
		// The window is started at most once per JVM and never in a headless environment.
		if (debugInfo == null && !GraphicsEnvironment.isHeadless()) {
			debugInfo = new MyDebugInfo();
			debugInfo.start();
		}
		// A kind not listed here keeps the earlier limits and leaves heal unchanged.
		switch (gameInfo.kind) {
		case SINGLE:
			maxExplorerSteps = BehaviourConstants.MAX_EXPLORE_STEPS_SINGLE;
			exploredRate = BehaviourConstants.MAP_EXPLORED_RATE_SINGLE;
			heal = true;
			break;
		case DUEL:
			maxExplorerSteps = BehaviourConstants.MAX_EXPLORE_STEPS_DUEL;
			exploredRate = BehaviourConstants.MAP_EXPLORED_RATE_DUEL;
			heal = true;
			break;
		case JUNGLE:
			maxExplorerSteps = BehaviourConstants.MAX_EXPLORE_STEPS_JUNGLE;
			exploredRate = BehaviourConstants.MAP_EXPLORED_RATE_JUNGLE;
			heal = true;
			break;
		}
	}

	/**
	 * Turns part of the colony at the needy being's cell into explorers, keeping the first
	 * suppliers as eaters. firstEmigrant is the kept share rounded up, at least 1, and raised
	 * further if the explorer cap would be exceeded. Example: 10 suppliers, share 0.3, cap 5 and 2
	 * explorers already. The share gives ceil(3) = 3; 2 + 10 > 5, so 10 - (5 - 2) = 7. Suppliers 7
	 * to 9 leave, which fills the cap exactly.
	 */
	public synchronized void transformColonyToExplorers(QBeing beingAtNeedEnergy, BeingInterface bi) {
		if (exploringFinished) return;
		QBeing[] suppliers = colonyControl.getSuppliers(bi.getLocation(beingAtNeedEnergy));
		if (suppliers != null) {
			int firstEmigrant = (int)Math.ceil(suppliers.length*BehaviourConstants.KEEP_EATERS_WHEN_LACK_OF_FOOD);
			if (firstEmigrant == 0) firstEmigrant = 1;
			if (getBeingTypeCount(BeingType.TYPE_EXPLORER) + suppliers.length > BehaviourConstants.MAX_EXPLORER_COUNT) {
				int firstEmigrantUnderCap = suppliers.length - (BehaviourConstants.MAX_EXPLORER_COUNT - getBeingTypeCount(BeingType.TYPE_EXPLORER));
				firstEmigrant = Math.max(firstEmigrant, firstEmigrantUnderCap);
			}
			for (int i = firstEmigrant; i < suppliers.length; i++) {
				QBeing being = suppliers[i];
				// Updates the tallies to state 14 before the state machine gets event 103. If the
				// being's current state is 11, this also takes it off the supplier list.
				changeState(being.getState(), 14, being, bi);
				EventManager.handleBeingEvent(103, being, new StateMachineContext(being, bi));
			}
		}
	}

	public synchronized float getExploredRate() {
		return exploredRate;
	}

	public synchronized Event colonyAction(BeingInterface bi, QBeing beingThis) {
		return colonyControl.colonyAction(bi, beingThis);
	}

	/**
	 * The tallies move from oldState to newState. The supplier check reads being.getState(), the
	 * state the being is in now, and removes it under both its stored location and its live
	 * location in case they differ.
	 */
	public synchronized void changeState(int oldState, int newState, QBeing being, BeingInterface bi) {
		decBeingTypeCount(being, oldState);
		incBeingTypeCount(being, newState);
		
		if (being.getState() == 11) {
			colonySuplierRemoved(being.getLocation(), being);
			colonySuplierRemoved(bi.getLocation(being), being);
		}
		if (newState == 11) setColonySupplier(being, bi);
		if (newState == 14) {
			UniverseInfo.instance().setExplorerCenter(being, bi.getLocation(being));
		}
	}

	/**
	 * The first update records the being at its current cell; the second removes that entry and
	 * records it at the target, so it ends up listed only at the target. The event carries one
	 * step toward the target, computed by BeingUtil.stepToward.
	 */
	public synchronized Event moveTo(QBeing being, BeingInterface bi, Location location) {
		UniverseInfo.instance().updateBeingLocation(being,bi,bi.getLocation(being));
		UniverseInfo.instance().updateBeingLocation(being,bi,location);
		being.setLocation(location);
		return new Event(EventKind.ACTION_MOVE_TO, BeingUtil.stepToward(bi, being, location));
	}

	/**
	 * Builds a new set on each call, so a caller can change it without touching the type sets.
	 */
	public synchronized Set<QBeing> getAllBeings() {
		Set<QBeing> res = new HashSet<QBeing>();
		for (Set<QBeing> e : beingsByType.values()) {
			res.addAll(e);
		}
		return res;
	}

	public synchronized void updateEnergy(QBeing being, float energy) {
		being.setEnergy(energy);
		colonyControl.updateSupplierEnergy(being);
	}

	public synchronized int getMaxTurns() {
		return maxTurns;
	}

	public StrategyAutomata getAutomata() {
		return automata;
	}

    public synchronized void incBeingCount() {
        beingCount++;
    }

	/**
	 * Chooses a newborn's first role by sending an event to the state machine, then records the
	 * state it ends up in with changeState from 0. Energy above 10% of mass makes it a colony
	 * supplier. Below that, while exploring continues, it gets event 103 and the local colony is
	 * split into explorers. After exploring ends, it heads for a reachable cell holding at least
	 * 0.2 × mass, or becomes a supplier if there is none. Example: with mass 10, 1.5 available
	 * energy is above 1.0, so the first branch is taken.
	 */
	public synchronized void setInitialState(QBeing being, BeingInterface bi) {
		checkExploringFinished(bi);
		float energyAtLoc = UniverseInfo.instance().getAvailEnergy(being, new LocationInfo(bi.getPointInfo(being), being));
		
		if (energyAtLoc > 0.1f*being.getMass()) {
			EventManager.handleBeingEvent(102, being, new StateMachineContext(being, bi));
			setColonySupplier(being, bi);
		} else {
			if (!exploringFinished) {
				if (energyAtLoc < 0.1f*being.getMass()) {
					EventManager.handleBeingEvent(103, being, new StateMachineContext(being, bi));
					transformColonyToExplorers(being, bi);
				} else if (getBeingTypeCount(BeingType.TYPE_EATER) < beingCount*BehaviourConstants.MIN_EATER_PERCENT || getBeingTypeCount(BeingType.TYPE_EXPLORER) >= BehaviourConstants.MAX_EXPLORER_COUNT) {
					EventManager.handleBeingEvent(102, being, new StateMachineContext(being, bi));
					setColonySupplier(being, bi);
				} else {
					EventManager.handleBeingEvent(102, being, new StateMachineContext(being, bi));
				}
			} else {
				Location destination = UniverseInfo.instance().findReachableEnergyPoint(being, bi, .2f);
				if (destination != null) {
					being.setDestination(destination);
					EventManager.handleBeingEvent(104, being, new StateMachineContext(being, bi));
				} else {
					EventManager.handleBeingEvent(102, being, new StateMachineContext(being, bi));
					setColonySupplier(being, bi);
				}
			}
		}
		// Must come after the event, because the new state is read from the being once the state
		// machine has set it.
		changeState(0, being.getState(), being, bi);
	}

	public boolean isExploringFinished() {
		return exploringFinished;
	}

	/**
	 * Adds up the forces of the suppliers at the being's cell plus the forces of beings registered
	 * as support there.
	 */
	public synchronized float getColonyForce(QBeing being) {
		Set<QBeing> suppliers = colonyControl.getSuppliersList(being.getLocation());
		float force = 0;
		if (suppliers != null) for (QBeing b : suppliers) {
			force += b.getForce();
		}
		force += UniverseInfo.instance().getSupport(being.getLocation());
		return force;
	}

	/**
	 * Sends the nearest eaters to warriorLocation until their total force reaches force. Only
	 * eaters at other cells with energy of at least SUPPORT_ENERGY × mass qualify. The total is
	 * checked before each recruit is added, so it can overshoot: a need of 10 with forces 6, 6 and
	 * 6 sends two beings (total 12). A force of 0 or less recruits nobody.
	 */
	public synchronized void getSupport(final BeingInterface bi, final Location warriorLocation, Float force) {
		Set<QBeing> eaters = getBeingsByType(BeingType.TYPE_EATER);
		List<QBeing> mayAttack = new ArrayList<>();
		for (QBeing b : eaters) {
			if (b.getLocation().equals(warriorLocation)) continue;
			if (b.getEnergy() >= BehaviourConstants.SUPPORT_ENERGY*b.getMass()) {
				mayAttack.add(b);
			}
		}
		// Sorts by ascending distance to the target, so the closest helpers are sent first.
		Collections.sort(mayAttack, new Comparator<QBeing>() {
			@Override
			public int compare(QBeing o1, QBeing o2) {
				float d1 = bi.distance(o1.getLocation(), warriorLocation);
				float d2 = bi.distance(o2.getLocation(), warriorLocation);
				return Float.compare(d1, d2);
			}
		});
		float supportForce = 0;
		for (QBeing b : mayAttack) {
			if (supportForce >= force) break;
			supportForce += b.getForce();
			makeBeingWarrior(bi, b, warriorLocation);
		}
	}

	/**
	 * Registers the being as support at the cell before it gets event 111, so force queries there
	 * count it at once.
	 */
	private void makeBeingWarrior(BeingInterface bi, QBeing b, Location location) {
		UniverseInfo.instance().setSupportBeing(b, location);
		StateMachineContext ct = new StateMachineContext(b, bi);
		b.setDestination(location);
		EventManager.handleBeingEvent(111, b, ct);
	}

}
