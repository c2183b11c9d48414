/*
 * Holds the player's shared map knowledge: what each seen cell offered, which cells carry food,
 * where each own being stands, which beings are heading to or supporting a cell, and where each
 * explorer began. Beings feed it through updateKnownLocations with their surroundings and
 * updateBeingLocation as they move. The energy queries subtract what other beings at or bound for
 * a cell will eat from its last recorded count. updateEnergyAtKnownLocations adds each cell's
 * growth rate, and GlobalStrategy calls it once per turn. Most methods lock on the singleton, but
 * instance, initInstance and getExploredLocationCount do not.
 */
package ru.ifmo.qbeing.global;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.BeingUtil;
import ru.ifmo.qbeing.common.LocationInfo;

import universum.bi.BeingInterface;
import universum.bi.Location;
import universum.bi.PointInfo;

public class UniverseInfo {
	
	protected Map<Location, LocationInfo> knownLocations;		// все исследованные локации
	protected Map<Location, LocationInfo> foodLocations;		// все исследованные локации
																// с достаточным количеством пищи
	protected Map<QBeing, Location> beingLocations;			// положение своих бессмертных
	protected Map<QBeing, Location> exploreCenters;			// места, с которых начинали работать разведчики
	/**
	 * Cell keys stay in the map even after their set is emptied; no method here removes a key.
	 */
	protected Map<Location, Set<QBeing>> beingsByLocation;				// бессмертные находящиеся в данной loc
	protected Map<Location, Set<QBeing>> beingFollowingLocation;		// куда следуют бессмертные
	protected Map<Location, Set<QBeing>> beingSupportLocation;			// куда помогают бессмертные
	/**
	 * Created lazily; initInstance throws away all recorded knowledge.
	 */
	protected static UniverseInfo instance = null;
	
	protected UniverseInfo() {
		knownLocations = new HashMap<Location, LocationInfo>();
		foodLocations = new HashMap<Location, LocationInfo>();
		beingLocations = new HashMap<QBeing, Location>();
		exploreCenters = new HashMap<QBeing, Location>();
		beingsByLocation = new HashMap<Location, Set<QBeing>>();
		beingFollowingLocation = new HashMap<Location, Set<QBeing>>();
		beingSupportLocation = new HashMap<Location, Set<QBeing>>();
	}

	public static void initInstance() {
		instance = new UniverseInfo();
	}
	
	public static UniverseInfo instance() {
		if (instance == null) initInstance();
		return instance;
	}

	public int getExploredLocationCount() {
		return knownLocations.keySet().size();
	}
	
	
	/**
	 * Records the being's own cell first, then each neighbour the interface reports.
	 */
	public synchronized void updateKnownLocations(QBeing being,BeingInterface bi) {
		List<PointInfo> neighbours = bi.getNeighbourInfo(being);
		updateKnownLocation(being, bi.getPointInfo(being));
		
		for (PointInfo pi : neighbours) {
			updateKnownLocation(being, pi);
		}
	}
	
	/**
	 * Each sighting overwrites the earlier entry. A maxCount of -1 counts as food whatever the
	 * growth rate. Both maps hold the same LocationInfo object, so the growth added to a known
	 * location is seen by the food search.
	 */
	public synchronized void updateKnownLocation(QBeing being,PointInfo pi) {
		LocationInfo info = new LocationInfo(pi, being);
		knownLocations.put(pi.getLocation(), info);
		if ((pi.getMaxCount(being)>0 && pi.getGrowthRate(being) > 0.001) || pi.getMaxCount(being) == -1) {
			foodLocations.put(pi.getLocation(), info);
		}
	}
	
	/**
	 * Removes the being from its previously recorded cell before adding it at loc; a null loc
	 * leaves it recorded nowhere.
	 */
	public synchronized void updateBeingLocation(QBeing being,BeingInterface bi,Location loc) {
		removeBeingFromLocation(being, beingLocations.get(being));
		if (loc != null) {
			addBeingToLocationMap(beingsByLocation, being, loc);
			beingLocations.put(being, loc);
		}
	}

	public synchronized void setExplorerCenter(QBeing being, Location location) {
		exploreCenters.put(being, location);
	}

	public synchronized Location getExploreCenters(QBeing beingThis) {
		return exploreCenters.get(beingThis);
	}

	/**
	 * Keeps only cells that are neither known nor within distance 1 of any own being; duplicates
	 * in the list collapse because the result is a set.
	 */
	public synchronized Collection<Location> filterVisited(BeingInterface bi, List<Location> list) {
		Set<Location> notVisited = new HashSet<>();
		for (Location l : list) {
			if (!knownLocations.containsKey(l) && !findVisibleLocation(bi, l)) notVisited.add(l);
		}
		
		return notVisited;
	}
	
	private synchronized boolean findVisibleLocation(BeingInterface bi, Location loc) {
		for (Location l : beingLocations.values()) {
			if (bi.distance(l,loc) <= 1)
				return true;
		}
		return false;
	}

	
	/**
	 * The loc argument, not the stored position, decides which cell set the being is removed from.
	 */
	public synchronized void removeBeingFromLocation(QBeing being,Location loc) {
		beingLocations.remove(being);
		removeBeingFromLocationMap(beingsByLocation, being, loc);
	}

	private void addBeingToLocationMap(Map<Location, Set<QBeing>> map, QBeing being,
			Location loc) {
		Set<QBeing> beingsInLoc = map.get(loc);
		// A cell seen for the first time gets a new set, which is stored back into the map.
		if (beingsInLoc == null) beingsInLoc = new HashSet<>();
		beingsInLoc.add(being);
		map.put(loc, beingsInLoc);
	}

	private void removeBeingFromLocationMap(Map<Location, Set<QBeing>> map,QBeing being,
			Location loc) {
		if (loc != null) {
			Set<QBeing> beingsInLoc = map.get(loc);
			if (beingsInLoc != null) beingsInLoc.remove(being);
		}
	}


	
	/**
	 * Returns the cell's recorded count minus what other beings at the cell or heading to it will
	 * eat.
	 */
	public synchronized float getAvailEnergy(QBeing beingThis,LocationInfo locationInfo) {
		Location loc = locationInfo.location;
		// The result is clamped at 0; for example, count 5 with 7 already consumed gives 0.
		float count = locationInfo.count;

		float alreadyConsumed = getConsumedAt(beingThis, loc);
		return count - alreadyConsumed < 0 ? 0 : count - alreadyConsumed;
	}
	
	
	
	/**
	 * beingThis is skipped, so a being's own appetite does not reduce what it sees.
	 */
	private float getConsumedAt(QBeing beingThis, Location loc) {
		float beingEnergy = 0;
		
		Set<QBeing> beingsInLoc = beingsByLocation.get(loc);
		if (beingsInLoc != null) for (QBeing b : beingsInLoc) {
			if (b != beingThis) beingEnergy += b.beingWillEat();
		}
		Set<QBeing> beingsFollowingLoc = beingFollowingLocation.get(loc);
		if (beingsFollowingLoc != null) for (QBeing b : beingsFollowingLoc) {
			if (b != beingThis) beingEnergy += b.beingWillEat();
		}
		return beingEnergy;
	}


	public synchronized boolean isEnoughEnergy(QBeing beingThis,LocationInfo ei,float maxEnergyNeed) {
		if (getAvailEnergy(beingThis, ei) >= maxEnergyNeed) return true;
		return false;
	}

	
	
	/**
	 * Picks the listed point with the most available energy among those reaching availableEnergy.
	 * On a tie the earlier point is kept, and null is returned if none qualifies.
	 */
	public synchronized Location findEnoughEnergy(QBeing beingThis,List<PointInfo> piList, float availableEnergy) {
		float bestEnergy = 0;
		Location bestLoc = null;
		boolean firstTime = true;
		
		for (PointInfo e : piList) {
			float loc_energy = getAvailEnergy(beingThis,new LocationInfo(e, beingThis));
			if (loc_energy >= availableEnergy) {
				if (loc_energy > bestEnergy || firstTime) {
					bestEnergy = loc_energy;
					bestLoc = e.getLocation();
				}
				firstTime = false;
			}
		}

		return bestLoc;
	}
	
	public synchronized Location findReachableEnergyPoint(QBeing beingThis,BeingInterface bi,float availableEnergy) {
		return findReachableEnergyPoint(beingThis, bi, availableEnergy, false);
	}
	
	public synchronized Location findReachableEnergyPoint(QBeing beingThis,BeingInterface bi,float availableEnergy, boolean ignoreEnergy) {
		// Find the reachable food location with the most energy, preferring fewer steps among near-equal ones
		Location myLocation = bi.getLocation(beingThis);
		// Counts the steps affordable above a reserve of 15% of mass, at 0.01 × speed per step.
		// Energy 5, mass 10 and speed 2 give floor(3.5 / 0.02), roughly 175 steps.
		int possibleSteps = (int)Math.floor((beingThis.getEnergy()-0.15f*beingThis.getMass())/(0.01f * beingThis.getSpeed()));	// the distance that beingThis can go !
		Location res = null;
		float minSteps = 0;
		float bestEnergy = 0;
		
		boolean first=true;
		for (Map.Entry<Location,LocationInfo> e : foodLocations.entrySet()) {
			float loc_energy = ignoreEnergy ? e.getValue().count : getAvailEnergy(beingThis, e.getValue());
			// availableEnergy is a fraction of mass: 0.2 with mass 10 requires at least 2 units.
			if (loc_energy >= availableEnergy*beingThis.getMass()) {
				int loc_steps = (int)Math.ceil(BeingUtil.getStepsCount(bi, myLocation, e.getKey()));
				if (loc_steps > possibleSteps) continue;						 // beingThis can reach this point ??
				
				// The travel cost is charged here at 0.01 per step, regardless of speed.
				float energyLeft = loc_energy - (loc_steps*0.01f);
				if (energyLeft <= 0) continue;
				// A point wins if it has more energy, or if it is within 0.1 of the best and needs
				// fewer steps. The first qualifying point always becomes the starting best.
				if ((bestEnergy < loc_energy || Math.abs(bestEnergy-loc_energy) <= 0.1f && loc_steps < minSteps) || first) {
					minSteps = loc_steps;
					res = e.getKey();
					bestEnergy = loc_energy;
				}
				first = false;
			}
		}

		return res;
	}

	/**
	 * Adds growth to every known cell, including cells no being has seen again since.
	 */
	public synchronized void updateEnergyAtKnownLocations() {
		for (LocationInfo li : knownLocations.values()) {
			li.count += li.growthRate;
		}
	}

	public synchronized void setBeingFollowingLocation(QBeing being, Location location) {
		addBeingToLocationMap(beingFollowingLocation, being, location);
	}
	
	public synchronized void removeBeingFollowingLocation(QBeing being, Location location) {
		removeBeingFromLocationMap(beingFollowingLocation, being, location);
	}

	/**
	 * The location must already be known, because getAvailEnergy reads fields of the entry found
	 * here.
	 */
	public synchronized float getAvailEnergyAtLoc(QBeing being, Location location) {
		return getAvailEnergy(being, knownLocations.get(location));
	}

	
	/**
	 * Adds up the forces of the beings registered as support for this cell; returns 0 if there are
	 * none.
	 */
	public synchronized float getSupport(Location location) {
		float force = 0;
		Set<QBeing> beingsInLoc = beingSupportLocation.get(location);
		if (beingsInLoc != null) for (QBeing b : beingsInLoc) {
			force += b.getForce();
		}
		return force;
	}

	public synchronized void setSupportBeing(QBeing b, Location loc) {
		addBeingToLocationMap(beingSupportLocation, b, loc);
	}

	public synchronized void removeSupportBeing(QBeing b, Location loc) {
		removeBeingFromLocationMap(beingSupportLocation, b, loc);
	}

}
