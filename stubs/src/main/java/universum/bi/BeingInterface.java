// Stand-in for the game engine's API (no registry serves the engine): what the engine tells a being.
package universum.bi;

import java.util.List;

public interface BeingInterface {

	Location getLocation(Being b);

	float getEnergy(Being b);

	Integer getId(Being b);

	Object getOwner(Being b, Integer id);

	float getMass(Being b, Integer id);

	PointInfo getPointInfo(Being b);

	List<PointInfo> getNeighbourInfo(Being b);

	List<Location> getReachableLocations(Being b);

	float distance(Location a, Location b);

	Location createLocation(int x, int y);

	int getTurnsCount();

	void log(Being b, String message);
}
