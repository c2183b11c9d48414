/*
 * Holds a snapshot of one cell's location and its food count, maximum and growth rate, as read
 * from PointInfo for the given being.
 */
package ru.ifmo.qbeing.common;

import ru.ifmo.qbeing.QBeing;

import universum.bi.Location;
import universum.bi.PointInfo;

/**
 * POJO keeps Location, and food info about most resent observation
 * 
 * 
 */
public class LocationInfo {

	public float count;
	public float maxCount;
	public float growthRate;
	public Location location;

	public LocationInfo(PointInfo pointInfo, QBeing qBeing) {
		count = pointInfo.getCount(qBeing);
		maxCount = pointInfo.getMaxCount(qBeing);
		growthRate = pointInfo.getGrowthRate(qBeing);
		location = pointInfo.getLocation();
	}

	
}
