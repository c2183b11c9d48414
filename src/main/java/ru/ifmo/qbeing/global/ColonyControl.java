/*
 * Keeps the colonies keyed by cell location. A being joins through addColonySupplier, which founds
 * a colony at its cell if none exists there. It leaves through removeColonySupplier, which deletes
 * the colony once it is empty. colonyAction hands off to the colony at the being's current cell.
 * getGoldenLocations holds the locations of at most three of the largest colonies; it works them
 * out on the first call and returns the same list afterwards.
 */
package ru.ifmo.qbeing.global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.LocationInfo;

import universum.bi.BeingInterface;
import universum.bi.Event;
import universum.bi.Location;
import universum.bi.PointInfo;

public class ColonyControl {
	// collection of alive colonies
	protected Map<Location, Colony> colonies;

	private List<Location> golden;
	
	public ColonyControl()
	{
		colonies = new HashMap<Location, Colony>();
	}
	
	/**
	 * Returns false, leaving the existing colony in place, when a colony already sits at that
	 * location.
	 */
	public boolean setupColony(PointInfo pointInfo, QBeing qBeing) {
		Location loc = pointInfo.getLocation();
		if (colonies.containsKey(loc)) {
			return false;
		}
		colonies.put(loc, new Colony(new LocationInfo(pointInfo, qBeing), qBeing));
		return true;
	}
	
	public void removeColonySupplier(Location location, QBeing qBeing) {
		Colony colony = colonies.get(location);
		if (colony != null && colony.removeSupplier(qBeing)) {
			colonies.remove(colony.getLocation());
		}
	}
	
	public void addColonySupplier(QBeing qBeing, BeingInterface bi) {
		Colony col = colonies.get(bi.getLocation(qBeing));
		if (col != null) {
			col.addSupplier(qBeing);
		} else {
			setupColony(bi.getPointInfo(qBeing), qBeing); 
		}
	}
	
	/**
	 * Returns null when no colony exists at the location.
	 */
	public QBeing[] getSuppliers(Location location)	{
		Colony col = colonies.get(location);
	
		QBeing [] bes = null;
		if (col != null) {
			bes = col.getSupliers().toArray(new QBeing[1]);
		}
		return bes;		
	}
	
	/**
	 * Returns the colony's own member set, so changes to it change the membership.
	 */
	public Set<QBeing> getSuppliersList(Location location)	{
		Colony col = colonies.get(location);
	
		if (col != null) {
			return col.getSupliers();
		}
		return null;		
	}
	
	

	public Event colonyAction(BeingInterface bi, QBeing qBeing)	{
		Colony colony = colonies.get(bi.getLocation(qBeing));
		if (colony != null) {
			return colony.colonyAction(bi, qBeing);
		}
		return null;
	}
	
	/**
	 * Looks the colony up by qBeing.getLocation() rather than through bi.
	 */
	public void updateSupplierEnergy(QBeing qBeing) {
		Colony colony = colonies.get(qBeing.getLocation());
		if (colony != null) {
			colony.updateSupplierEnergy(qBeing, qBeing.getEnergy());
		}
	}
	
	public List<Location> getGoldenLocations() {
		// Filled only on the first call; later colony changes do not update the cached list.
		if (golden == null) {
			golden = new ArrayList<Location>();
			calcGolden();
		}
		return golden;
	}
	/**
	 * Adds each distinct colony, re-sorts with the largest first, and drops the last entry
	 * whenever the list grows past three.
	 */
	private void calcGolden() {

		List<Colony> sorted = new ArrayList<Colony>();

		for (Colony col : colonies.values()) {
			if (sorted.contains(col)) {
				continue;
			}
			sorted.add(col);
			Collections.sort(sorted);
			if (sorted.size() > 3) {
				sorted.remove(sorted.size() - 1);
			}
		}
		for (Colony col : sorted) {
			golden.add(col.getLocation());
		}
	}
	
}
