// Stand-in for the game engine's API (no registry serves the engine): one cell of the map.
package universum.bi;

public interface PointInfo {

	Location getLocation();

	float getCount(Being b);

	float getMaxCount(Being b);

	float getGrowthRate(Being b);

	/**
	 * The ids on this cell, in the given array when it is long enough (the slot after the last id
	 * set to null), else in a new one.
	 */
	Integer[] getEntities(Being b, Integer[] ids);
}
