/*
 * Groups beings that share one cell and decides, for one of them per call, whether it eats or
 * gives energy to another member. colonyAction copies the members and sorts them by QBeing's
 * natural order. When the heal flag is set, it first looks for an unhealthy member; otherwise it
 * scans hub-state members for one to feed, or lets the being feed itself. Energy changes are
 * written to the QBeing objects and reported through EventManager before the action event is
 * returned.
 */
package ru.ifmo.qbeing.global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.ifmo.qbeing.EventManager;
import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.StateMachineContext;
import ru.ifmo.qbeing.common.BehaviourConstants;
import ru.ifmo.qbeing.common.LocationInfo;

import universum.bi.BeingInterface;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;

/**
 * 
 * Colony of major qbeings, supply minors
 * 
 *
 */
public class Colony implements Comparable<Colony> {
	
	private LocationInfo locationInfo;
		
	/**
	 * Member beings of the colony, which always starts with its founding being.
	 */
	private Set<QBeing> supliers;
	
	public void addSupplier(QBeing sup) {
		supliers.add(sup);
	}
	
	/**
	 * Returns true once the last member has left, so the caller can drop the colony.
	 */
	public boolean removeSupplier(QBeing sup) {
		supliers.remove(sup);
		return supliers.size() == 0;
	}
	
	public Colony(LocationInfo location, QBeing qBeing) {
		locationInfo = location;
		supliers = new HashSet<QBeing>();
		supliers.add(qBeing);
	}

	public Set<QBeing> getSupliers() {
		return supliers;
	}

	public Event colonyAction(BeingInterface bi, QBeing qBeing)	{
		Event colonyAction = null;
		// The cell's food count for this being caps how much total demand freeEnergy may gather
		// before the scans stop.
		float beingEnergy = bi.getPointInfo(qBeing).getCount(qBeing);
		float freeEnergy = 0;
		
		ArrayList<QBeing> els = new ArrayList<QBeing>(supliers);
		Collections.sort(els);
		
		QBeing giveTo = null;
		float giveCount = 0;
	
		if (GlobalStrategy.instance().heal) {
			// Walks the sorted members from the end. The first member below MIN_HEALTH * mass
			// becomes the target, with a request of 10% of its mass; later ones only add to
			// freeEnergy. For example, with mass 4 the threshold is 0.604 and the request is 0.4.
			for (int i = els.size() -1; i >= 0; i--) {
				if (freeEnergy > beingEnergy) {
					break;
				}
				QBeing el = els.get(i);
				if (el.getEnergy() < el.getMass() * BehaviourConstants.MIN_HEALTH) {
					if (qBeing == el) {
						break; // try to heal self only if all minor are healthy
					}
					float require = el.getMass() * BehaviourConstants.MIN_FEED_ENERGY;
					if (giveTo == null) {
						giveTo = el;
						giveCount = require;
					}
					freeEnergy += require; 
				}				
			}
		}


		if (giveTo == null && colonyAction == null)	{
			for (QBeing sup : els) {
				// state 11: the supplier is a colony hub
				if (sup.getState() != 11) {
					continue;
				}
				if (freeEnergy > beingEnergy) {
					break;
				}
				// The being itself is a hub below 80% of its mass, so it eats min(gap, 10% of
				// mass). With mass 4 and energy 2 it eats min(2, 0.4) = 0.4.
				if (sup == qBeing && qBeing.getEnergy() < qBeing.getMass() * 0.8f) {
					float eat = Math.min(qBeing.getMass() - qBeing.getEnergy(), qBeing.getMass() * BehaviourConstants.MIN_FEED_ENERGY);
					updateSupplierEnergy(qBeing, qBeing.getEnergy() + eat);

					StateMachineContext sc = new StateMachineContext(qBeing, bi);
					sc.put("amount", eat);
					EventManager.handleBeingEvent(108, qBeing, sc);
					colonyAction = new Event(EventKind.ACTION_EAT, eat);
					break;
				} else {
					// For another hub the need is the gap to 80% of its mass. The hub is chosen
					// only if that need reaches 1% of the giver's mass, and the amount is then
					// limited by calcGiveMaxEnergy.
					float require = sup.getMass() * 0.8f - sup.getEnergy();
					if (require >= qBeing.getMass() * BehaviourConstants.GIVE_TO_OTHER_IF_REQUIRED_LESS && giveTo == null) {
						giveTo = sup;
						giveCount = calcGiveMaxEnergy(qBeing, bi, require);
					}
					freeEnergy += Math.min(Math.max(require, 0), sup.getMass() * BehaviourConstants.MIN_FEED_ENERGY);
				}
			}			
		}
		
		// Giving needs at least 20% of mass in the giver's energy and is capped at 4% of mass.
		// With mass 4 the giver needs 0.8 or more and gives at most 0.16.
		if (colonyAction == null && giveTo != null && bi.getEnergy(qBeing) >= qBeing.getMass() * BehaviourConstants.MIN_ENERGY_TO_GIVE) {
			float amount = Math.min(giveCount, qBeing.getMass() * BehaviourConstants.MAX_GIVE_ENERGY);
			updateSupplierEnergy(giveTo, giveTo.getEnergy() + amount);
			updateSupplierEnergy(qBeing, qBeing.getEnergy() - amount);

			StateMachineContext sc = new StateMachineContext(qBeing, bi);
			sc.put("amount", amount);
			sc.put("other", giveTo.getId());
			EventManager.handleBeingEvent(109, qBeing, sc);
			colonyAction = new Event(EventKind.ACTION_GIVE, giveTo.getId(), amount);
		}
		return colonyAction;
	}

	/**
	 * Keeps a reserve of 0.001 * mass for each remaining turn plus one, and never returns less
	 * than 0. With mass 4, 99 turns left and energy 1, the reserve is 0.4, so at most 0.6 is
	 * offered.
	 */
	private float calcGiveMaxEnergy(QBeing qBeing, BeingInterface bi, float maxCount) {
		int turnsLeft = GlobalStrategy.instance().getMaxTurns() - bi.getTurnsCount();
		float reserve = 0.001f * qBeing.getMass() * (turnsLeft + 1);
		return Math.max(0, Math.min(qBeing.getEnergy() - reserve, maxCount));
	}

	
	@Override
	public String toString()	{
		return "[" + supliers.size() + "] (" + locationInfo.location.toString() + ")";
	}


	public void updateSupplierEnergy(QBeing qBeing, float energy) {
		qBeing.setEnergy(energy);
	}
	
	
	
	public Location getLocation() {
		return this.locationInfo.location;
	}

	/**
	 * Colonies with more members sort first, and equal sizes compare as equal.
	 */
	@Override
	public int	compareTo(Colony o) {
		int myS = this.getSupliers().size();
		int oS = o.getSupliers().size();
		if (myS == oS) {
			return 0;
		} else if (myS > oS) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Two colonies are equal when their locations are equal, which calcGolden relies on through
	 * contains.
	 */
	@Override
	public boolean equals(Object o) {
		return this.getLocation().equals(((Colony)o).getLocation());
	}
}
