/*
 * Static helpers for choosing among locations and for moving a being across a map whose edges wrap
 * around. Every measure comes from bi.distance, and no state is kept between calls. The two random
 * pickers share one scan in getLocationFarestOrNearestRandom. getStepsCount and getEnergyToReach
 * turn a distance into a move count and an energy cost. stepToward works out the single next
 * location on the way to a target.
 */
package ru.ifmo.qbeing.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ifmo.qbeing.QBeing;

import universum.bi.BeingInterface;
import universum.bi.Constants;
import universum.bi.Location;
import universum.util.Util;

public class BeingUtil {

	public static Location getRandomNearest(BeingInterface bi, Location location,
			Collection<Location> locationList) {
		return getLocationFarestOrNearestRandom(bi, location, locationList, false);	
	}
	
	public static Location getRandomFarest(BeingInterface bi, Location location,
			Collection<Location> locationList) {
		return getLocationFarestOrNearestRandom(bi, location, locationList, true);	
	}

	/**
	 * Returns the location whose distance from location is closest to the distance from location
	 * to eqWith. An empty collection gives null, and on a tie the earlier element is kept.
	 */
	public static Location getLocationEqual(BeingInterface bi, Location location,
			Collection<Location> locationList, Location eqWith) {
		Location resultLocation = null;
		float resultDifference = 0;
		boolean first = true;
		float distanceToEqWith = bi.distance(location, eqWith);

		for (Location lc : locationList) {
			float d = bi.distance(location, lc);
			// The first flag makes the first element the starting best, because resultDifference
			// starts at 0 and no difference can be below it.
			if (Math.abs(d - distanceToEqWith) < resultDifference || first) {
				resultDifference = Math.abs(d - distanceToEqWith);
				resultLocation = lc;
			}
			first = false;
		}
		return resultLocation;
	}

	/**
	 * Keeps the farthest and the nearest candidates in a single pass, then picks one at random
	 * from the requested set. An element within less than 1 of the current extreme joins the tie
	 * list, but one that beats it restarts the list: distances 5 then 5.5 leave only 5.5, while
	 * 5.5 then 5 keep both.
	 */
	public static Location getLocationFarestOrNearestRandom(BeingInterface bi, Location location,
			Collection<Location> locationList, boolean farest) {

		boolean first = true;
		float nearestDistance = 0, farestDistance = 0;
		List<Location> randomFarest = new ArrayList<Location>();
		List<Location> randomNearest = new ArrayList<Location>();

		for (Location lc : locationList) {
			float distance = bi.distance(location, lc);

			if (distance > farestDistance || first) {
				farestDistance = distance;
				randomFarest.clear();
				randomFarest.add(lc);
			} else if (Math.abs(distance - farestDistance) < 1) {
				randomFarest.add(lc);
			}

			if (distance < nearestDistance || first) {
				nearestDistance = distance;
				randomNearest.clear();
				randomNearest.add(lc);
			} else if (Math.abs(distance - nearestDistance) < 1) {
				randomNearest.add(lc);
			}
			first = false;
		}
		if (farest) {
			if (randomFarest.isEmpty()) {
				return null;
			}
			return randomFarest.get(Util.rnd(randomFarest.size()));
		}
		if (randomNearest.isEmpty()) {
			return null;
		}
		return randomNearest.get(Util.rnd(randomNearest.size()));
	}
	
	
	public static int getStepsCount(BeingInterface bi, Location location1, Location location2) {
		return (int) bi.distance(location1, location2);
	}

	
	/**
	 * The number of moves is ceil(distance / speed), and each move costs 0.01 * speed. For
	 * distance 7 and speed 3 that is ceil(2.33) = 3 moves, so the cost is 3 * 0.03 = 0.09.
	 */
	public static float getEnergyToReach(QBeing being, BeingInterface bi, Location location) {
		return (float) Math.ceil(bi.distance(bi.getLocation(being), location) / being.getSpeed()) * 0.01f * being.getSpeed(); 
	}

	public static Location stepToward(BeingInterface bi, QBeing being, Location location) {
		Location beingLoc = bi.getLocation(being);
		float speed = being.getSpeed();
		
		int lx = location.getX() - beingLoc.getX();
		int ly = location.getY() - beingLoc.getY();
		int rx = lx == 0? 0 : (lx > 0? 1 : -1);
		int ry = ly == 0? 0 : (ly > 0? 1 : -1);
		// ax and ay are the absolute offsets on each axis, and rx and ry hold the direction signs.
		int ax = lx * rx;
		int ay = ly * ry;
		// the map wraps around, so going the other way may be shorter
		int ex = Constants.getWidth() - ax;
		int ey = Constants.getHeight() - ay;
		// If the way round the wrapped edge is shorter, take it and flip the direction. With width
		// 100, going from x=2 to x=95 gives ax=93 and ex=7, so the move is 7 steps toward -x.
		if (ax > ex) {
			ax = ex;
			rx  = -rx;
		}
		if (ay > ey) {
			ay = ey;
			ry = -ry;
		}
		// When the target is within speed on both axes it is reached in this move and returned as
		// it is.
		if (ax <= speed && ay <= speed) {
			return location;
		}

		int s = (int) speed;

		// Each axis moves up to s on its own, so a diagonal move covers s on both axes at once.
		int mx = Math.min(ax, s) * rx;
		int my = Math.min(ay, s) * ry;

		int nx = beingLoc.getX() + mx;
		int ny = beingLoc.getY() + my;
		// Brings the new coordinates back into [0, width) and [0, height) after a move across an
		// edge.
		if (nx < 0) {
			nx += Constants.getWidth();
		}
		if (nx >= Constants.getWidth()) {
			nx -= Constants.getWidth();
		}
		
		if (ny < 0) {
			ny += Constants.getHeight();
		}
		if (ny >= Constants.getHeight()) {
			ny -= Constants.getHeight();
		}
		return bi.createLocation(nx, ny);
	}
}
