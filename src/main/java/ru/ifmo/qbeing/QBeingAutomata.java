/*
 * Drives one being through a state machine keyed by integer states 10 to 16, starting at 10. Each
 * call stores the given context, then switches on state and event code. Event 101 runs handleTurn,
 * which refreshes location, energy and known locations, ticks the strategy with 200, and re-enters
 * with 106 so the current state's decision branch runs on the same context. Decision branches
 * record an Event through be.setAction and report most transitions to GlobalStrategy.changeState.
 * State changes come either from the direct codes 102, 103, 104, 107 and 111 or from inside the
 * 106 branches.
 */
package ru.ifmo.qbeing;

import java.util.Collection;
import java.util.List;

import ru.ifmo.qbeing.common.BehaviourConstants;
import ru.ifmo.qbeing.common.BeingUtil;
import ru.ifmo.qbeing.common.LocationInfo;
import ru.ifmo.qbeing.global.GlobalStrategy;
import ru.ifmo.qbeing.global.UniverseInfo;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;

public class QBeingAutomata {
	
	private QBeing be;
	private int state;
	/**
	 * Context of the event being processed; every check and action below reads it, so they are
	 * only meaningful during processBeingEvent.
	 */
	private StateMachineContext ctx;
	
	public QBeingAutomata(QBeing be) {
		this.be = be;
		state = 10;
	}

	/**
	 * Unknown state and event pairs are ignored; in particular, 101 in state 10 does nothing, so
	 * makeTurn returns whatever the action field holds.
	 */
	public void processBeingEvent(int e, StateMachineContext ctx) {
		this.ctx = ctx;
		switch (state) {
		
		case 10:
			switch (e) {
			case 100: 
				// Fills mass, speed, id, location and the global owner before the strategy
				// registers the being. When the event has no parameter, registration still runs
				// with those fields unset.
				initFromBirth(); 
				registerBirth(); 
				break;
			// Codes 102, 103 and 104 choose the newborn's first working state without calling
			// changeState.
			case 102: state = 11; break;
			case 103: state = 14; break;
			case 104: state = 12; break;
			}
			break;
			
		case 11:
			switch (e) {
			case 101: handleTurn(); break;
			case 103: state = 14; break;
			// Unlike the other states, state 11 also withdraws the being as a supplier at its
			// current location when it dies.
			case 105: notifyBeingDead(); removeColonySupplier(); break;
			case 106: 
				// Priority order: reproduce at 80% of mass, else turn the colony into explorers
				// when food here is below 0.1 and exploring isn't finished, else attack a foreign
				// being if strong enough, else take the strategy's colony action.
				if (hasEnergyToReproduce()) { createBornAction(); }
				else if (isStarvingWhileExploring()) { transformColony(); }
				else if (canAttackEnemy()) { attackEnemy(); } 
				else { colonyAction(); }
				break;
			// Reached only from QBeing's attack handling; help is requested only when the enemy
			// force exceeds the colony force.
			case 110: if (needsSupport()) { requestSupport(); }
				break;
			case 111: state = 16; break;
			}
			break;

		case 12:
			switch (e) {
			case 101: handleTurn(); break;
			case 105: notifyBeingDead(); releaseDestination(); break;
			case 106:
				// On arrival, state becomes 11 before returnToIdle reports the 12 to 11 move to
				// the strategy.
				if (isAtDestination()) { state = 11; returnToIdle(); } 
				else { moveToDestination(); }
				break;
			}
			break;

		case 13:
			switch (e) {
			case 101: handleTurn(); break;		
			case 105: notifyBeingDead(); break;
			case 106:
				// || short-circuits, so the 0.05 search runs only when no point above 0.2 was
				// found, and whichever search ran last leaves "location" for followLocation; the
				// final branch searches again at 0.1.
				if (hasEnoughEnergyHere()) { joinColony(); state = 11; } 
				else if (hasProfitableEnergyPoint() || hasLowEnergyPoint()) { followLocation(); state = 12; }
				else if (isEnergyBelowSurvival()) { eatAction(); }
				else if (hasEnergyPoint()) { followLocation(); state = 12; }
				break;
			}
			break;
		
		case 14:
			switch (e) {
			case 101: handleTurn(); break;
			case 105: notifyBeingDead(); break;
			case 106: 
				// Below 30% of mass the being switches to 15; otherwise it settles as a colony
				// when energy here suffices and the strategy agrees, else keeps exploring.
				if (isEnergyBelowThirty()) {
					enterWaitingState();
					state = 15;
				}
				else if (canStartColony()) { 
					abandonSearch(); 
					state = 11; 
				}
				else { exploreNextLocation(); }
				break;
			case 107: state = 13; break;
			}
			break;
			
		case 15:
			switch (e) {
			case 101: handleTurn(); break;
			case 105: notifyBeingDead(); break;
			case 106:
				// Half energy plus finished exploring leads to 13, half energy alone returns to
				// 14, otherwise it eats if there is enough here or heads for any point found,
				// including by the fallback search.
				if (isSatisfiedAndExplored()) {
					startEaterSearch();
					state = 13; 
				} else if (hasHalfEnergy()) {
					returnToEnergySearch();
					state = 14; 
				} else if (hasEnoughEnergyHere()) { 
					eatAction(); 					
				} else if (hasAnyEnergyPoint()) {
					moveToLocation();
				}
				break;
			}
			break;
			
		case 16:
			switch (e) {
			case 101: handleTurn(); break;
			case 105: notifyBeingDead(); releaseDestination(); break;
			case 106:
				// Mirrors state 12 but ends support duty instead of returning to idle.
				if (isAtDestination()) { 
					state = 11; 
					endSupport();
				} else {
					moveToDestination();
				}
				break;
			}
			break;
			
		}
	}

	private boolean isAtDestination() {
		BeingInterface bi = ctx.getBeingInterface();
		QBeing me = ctx.getBeing();
		// Compares the engine's current location with the stored destination using
		// Location.equals.
		return bi.getLocation(me).equals(me.getDestination());
	}

	private boolean hasEnergyToReproduce() {
		QBeing b = ctx.getBeing();
		// Reads live energy from the engine rather than the cached field; mass 10 needs energy of
		// at least 8.
		return ctx.getBeingInterface().getEnergy(b) >= 0.8f * b.getMass();
	}
	
	private boolean isStarvingWhileExploring() {
		return (lackOfFood() && !GlobalStrategy.instance().isExploringFinished());
	}

	private boolean canAttackEnemy() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// The found id, possibly null, is stored under "enemy" so that attackEnemy can read it in
		// the same decision step.
		Integer enemy = isForeignHere(me, bi);		
		float strongness = bi.getEnergy(me);
		ctx.put("enemy", enemy);
		return enemy != null && strongness >= BehaviourConstants.MIN_EATER_ATTACK_ENERGY * me.getMass();
	}

	private boolean hasEnoughEnergyHere() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// 0.1 is the threshold passed to isEnoughEnergy here.
		return UniverseInfo.instance().isEnoughEnergy(me, new LocationInfo(bi.getPointInfo(me), me), 0.1f);
	}

	private boolean hasLowEnergyPoint() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// Same search as hasEnergyPoint but with the lower 0.05 threshold.
		Location next = UniverseInfo.instance().findReachableEnergyPoint(me, bi, 0.05f);
		ctx.put("location", next);
		return next != null;
	}

	private boolean isEnergyBelowSurvival() {
		QBeing me = ctx.getBeing();
		// MIN_HEALTH (0.151) sits just above the 0.15 × mass used by QBeing.getForce. For example,
		// mass 10 eats below 1.51.
		return ctx.getBeingInterface().getEnergy(me) < BehaviourConstants.MIN_HEALTH * me.getMass();
	}

	private boolean hasEnergyPoint() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		Location next = UniverseInfo.instance().findReachableEnergyPoint(me, bi, 0.1f);
		ctx.put("location", next);
		return next != null;
	}

	private boolean hasProfitableEnergyPoint() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// Destination is set whenever a point is found, even when its available energy (0.2 or
		// less) makes this return false; "location" is stored only on success.
		Location next = UniverseInfo.instance().findReachableEnergyPoint(me, bi, 0.1f);
		if (next != null) {
			float e = UniverseInfo.instance().getAvailEnergyAtLoc(me, next);
			me.setDestination(next);
			if (e > 0.2f) {
				ctx.put("location", next);
				return true;
			}
		} 
		return false;
	}

	private boolean hasHalfEnergy() {
		QBeing me = ctx.getBeing();
		return ctx.getBeingInterface().getEnergy(me) >= 0.5f * me.getMass();
	}

	private boolean hasAnyEnergyPoint() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		Location next = UniverseInfo.instance().findReachableEnergyPoint(me, bi, 0.1f);
		if (next == null) {
			// Falls back to the four-argument search with true when the plain search finds
			// nothing; a null result is still stored and false is returned.
			next = UniverseInfo.instance().findReachableEnergyPoint(me, bi, 0.1f, true);
		}
		ctx.put("location", next);
		return next != null;
	}

	private boolean isEnergyBelowThirty() {
		QBeing me = ctx.getBeing();
		return ctx.getBeingInterface().getEnergy(me) < 0.3f * me.getMass();
	}

	private boolean canStartColony() {
		QBeing me = ctx.getBeing();
		PointInfo pi = ctx.getBeingInterface().getPointInfo(me);
		// Both the energy check against MIN_START_COLONY_ENERGY and the strategy's consent are
		// needed, and && skips the strategy call when energy is short.
		return (UniverseInfo.instance().isEnoughEnergy(me, new LocationInfo(pi, me), BehaviourConstants.MIN_START_COLONY_ENERGY)
				&& GlobalStrategy.instance().startColonyHere(pi, me));
	}

	private boolean isSatisfiedAndExplored() {
		return (hasHalfEnergy() && GlobalStrategy.instance().isExploringFinished());	
	}

	private boolean needsSupport() {
		Float enemyForce = (Float) ctx.get("forces");
		// The 110 context was built with a sender but no being, so the being is put in here before
		// getBeing and the later requestSupport read it; the enemy mass times ENERGY_FROM_MASS
		// minus the colony force gives the gap, stored as "supportNeeded" when positive.
		ctx.setBeing(be);
		QBeing me = ctx.getBeing();
		float needsSupport = enemyForce * BehaviourConstants.ENERGY_FROM_MASS - GlobalStrategy.instance().getColonyForce(me);
		if (needsSupport > 0) {
			ctx.put("supportNeeded", needsSupport);
			return true;
		}
		return false;
	}

	// methods implement actions based on cases in switches

	private void handleTurn() {
		// Cleared first so a turn whose decision branch sets nothing yields a null action.
		be.setAction(null);
		BeingInterface bi = ctx.getBeingInterface();
		be.setLocation(bi.getLocation(be)); //set new location on turn
		GlobalStrategy.instance().updateEnergy(be, bi.getEnergy(be)); //update energy
		UniverseInfo.instance().updateKnownLocations(be, bi); //update known locations
		// update step counter
		StateMachineContext ctx = new StateMachineContext();
		ctx.setBeingInterface(bi);
		EventManager.handleStrategyEvent(200, ctx);
		// pass event to automata
		EventManager.handleBeingEvent(106, be, this.ctx);
	}

	private void initFromBirth() {
		BeingInterface bi = ctx.getBeingInterface();
		Event e = ctx.getEvent();
		if (e.param() != null) {
			// params.parameter is the parent QBeing placed there by createBornAction.
			BeingParams params = (BeingParams)e.param();
			be.setMass(params.M);
			be.setSpeed(params.S);			
			be.setEnergy(bi.getEnergy(be));
			be.setParent((QBeing)(params.parameter));
			be.setId(bi.getId(be));
			be.setLocation(bi.getLocation(be)); // getSupport reads it before the first turn
			// Each birth overwrites the global owner, which getEnemyForces and isForeignHere
			// compare against by reference.
			GlobalStrategy.instance().setOwner(bi.getOwner(be, bi.getId(be)));
		}	
	}

	private void registerBirth() {
		BeingInterface bi = ctx.getBeingInterface();
		StateMachineContext ctx = new StateMachineContext();
		ctx.setSender(be);
		ctx.setBeingInterface(bi);
		// Sent with the being as sender because StrategyAutomata.registerBeing reads getSender.
		EventManager.handleStrategyEvent(201, ctx);			
	}

	private void releaseDestination() {
		// Used on death in states 12 and 16, removing both the follow and the support registration
		// for the destination.
		UniverseInfo.instance().removeBeingFollowingLocation(be, be.getDestination());
		UniverseInfo.instance().removeSupportBeing(be, be.getDestination());
	}

	private void notifyBeingDead() {
		StateMachineContext ctx = new StateMachineContext();
		ctx.setBeing(be);
		EventManager.handleStrategyEvent(202, ctx);			
	}

	private void removeColonySupplier() {
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().colonySuplierRemoved(bi.getLocation(be), be);
	}

	private void returnToIdle() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// Drops the follow registration before the strategy is told about the 12 to 11 move.
		UniverseInfo.instance().removeBeingFollowingLocation(me, me.getDestination());
		GlobalStrategy.instance().changeState(12, 11, me, bi);		
	}

	private void moveToDestination() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		be.setAction(GlobalStrategy.instance().moveTo(me, bi, me.getDestination()));			
	}

	private void createBornAction() {
		QBeing me = ctx.getBeing();
		// The child's params carry this being as parameter, which initFromBirth reads back as the
		// parent.
		BeingParams params = me.getParams();
		params.parameter = me;
		be.setAction(new Event(EventKind.ACTION_BORN, params));
	}

	private void transformColony() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().transformColonyToExplorers(me, bi);
	}

	private void colonyAction() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		be.setAction(GlobalStrategy.instance().colonyAction(bi, me));
	}

	private void attackEnemy() {
		// Relies on canAttackEnemy having stored "enemy" earlier in the same 106 step.
		be.setAction(new Event(EventKind.ACTION_ATTACK, ctx.get("enemy")));
	}

	private void joinColony() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().changeState(13, 11, me, bi);		
	}

	private void followLocation() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// Uses the point left in "location" by the preceding check; the caller sets the state to
		// 12 after this returns.
		Location next = (Location)ctx.get("location");
		UniverseInfo.instance().setBeingFollowingLocation(me, next);
		me.setDestination(next);
		GlobalStrategy.instance().changeState(13, 12, me, bi);
	}

	private void eatAction() {
		QBeing me = ctx.getBeing();
		// Asks to eat an amount equal to the being's mass.
		be.setAction(new Event(EventKind.ACTION_EAT, me.getMass()));
	}

	private void returnToEnergySearch() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().changeState(15, 14, me, bi);		
	}

	private void moveToLocation() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		be.setAction(GlobalStrategy.instance().moveTo(me, bi, 
				(Location)ctx.get("location")));
	}

	private void enterWaitingState() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().changeState(14, 15, me, bi);			
	}

	private void abandonSearch() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().changeState(14, 11, me, bi);
	}

	private void exploreNextLocation() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// Looks among neighbouring points for energy above 0.05 before falling back to a radius
		// step.
		Location next = UniverseInfo.instance().findEnoughEnergy(me, 
				bi.getNeighbourInfo(me), 0.05f);
		Location nxt;		
		// found some place, where it can eat without movement
		if (next != null)
			nxt = next;
		else // go deep, may be some location will be visited
			nxt = calculateNextRadiusLocation(bi, me);
		be.setAction(GlobalStrategy.instance()
				.moveTo(me, bi, nxt));
	}

	private void startEaterSearch() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		GlobalStrategy.instance().changeState(
				15, 
				13, me, bi);
	}

	private void requestSupport() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		Float needsSupport = (Float) ctx.get("supportNeeded");
		// Uses the location cached on the being, which is set at birth and on each turn.
		GlobalStrategy.instance().getSupport(bi, me.getLocation(), needsSupport);
	}

	private void endSupport() {
		QBeing me = ctx.getBeing();
		BeingInterface bi = ctx.getBeingInterface();
		// Drops the support registration at the destination, then reports the 16 to 11 move.
		UniverseInfo.instance().removeSupportBeing(me, me.getDestination());
		GlobalStrategy.instance().changeState(16, 
				11, me, bi);				
	}
	
	// auxiliary methods
	
	public int getState() {
		return state;
	}

	private boolean lackOfFood() {
		QBeing b = ctx.getBeing();
		PointInfo pi = ctx.getBeingInterface().getPointInfo(b);
		// Food counts as lacking when the available energy here is below 0.1.
		return UniverseInfo.instance().getAvailEnergy(b, 
				new LocationInfo(pi, b)) < 0.1f;
	}

	/**
	 * Returns the first id, before the first null, whose owner differs by reference from the
	 * stored owner, or null if there is none.
	 */
	private Integer isForeignHere(QBeing b, BeingInterface bi) {
		Object me = GlobalStrategy.instance().getOwner(); 
		Integer [] ids = b.getOthers(bi);
		for (Integer id: ids) {
			if (id == null)
				break;
			if (me != bi.getOwner(b, id)) 
				return id;
		}
		return null;
	}

	private Location calculateNextRadiusLocation(BeingInterface bi, QBeing me) {
		List <Location> locs = bi.getReachableLocations(me);
		//get centers of knowledge area
		Location center = UniverseInfo.instance().getExploreCenters(me);
		Collection <Location> unvisited = UniverseInfo.instance().filterVisited(bi, locs);
		Location nxt;
		// With unvisited places left it picks a random one nearest the explore center; once all
		// reachable places are visited it picks a random one farthest from it among all reachable
		// locations.
		if (unvisited.isEmpty()) //all reachable locations are visited
			nxt = BeingUtil.getRandomFarest(bi, center, locs);
		else
			nxt = BeingUtil.getRandomNearest(bi, center, unvisited);
		return nxt;
	}
	
}
