/*
 * Checks the helpers the jobs rely on: wrapped stepping and distance matching in BeingUtil,
 * UniverseInfo's choice of a reachable food point, a supplier's colony action, and ColonyControl's
 * golden locations. Cells made by point() have a fixed max of 10 and growth of 0.1, so know() can
 * record food without the engine.
 */
package ru.ifmo.qbeing.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.BeingUtil;
import universum.bi.Being;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo.GameKind;

/** The rules that the jobs rest on. */
public class RulesTest extends GameCase {

	@Test
	public void stepTowardTakesTheShorterWayAcrossTheWrap() {
		game(GameKind.SINGLE, 20, 20);
		QBeing b = being(1, 1, 2);
		// From (1, 1), the way to (15, 1) is 6 cells across the edge against 14 the other way, so
		// a step of 3 lands on x = 1 − 3, which wraps to 18. (18, 19) lies within 3 and is reached
		// directly, and toward (10, 5) the step moves 3 along each axis.
		assertEquals(at(18, 1), BeingUtil.stepToward(engine, b, at(15, 1)));
		assertEquals(at(18, 19), BeingUtil.stepToward(engine, b, at(18, 19)));
		assertEquals(at(4, 4), BeingUtil.stepToward(engine, b, at(10, 5)));
	}

	@Test
	public void locationEqualTakesTheClosestDistanceMatch() {
		game(GameKind.SINGLE, 20, 20);
		// Measured from (0, 0), the candidates lie at distances 1, 6 and 9 and the target at 5, so
		// (6, 0), off by 1, is the one chosen.
		assertEquals(at(6, 0), BeingUtil.getLocationEqual(engine, at(0, 0),
				Arrays.asList(at(1, 0), at(6, 0), at(9, 0)), at(5, 0)));
	}

	@Test
	public void reachableEnergyPointPrefersEnergyThenFewerSteps() {
		game(GameKind.SINGLE, 50, 50);
		QBeing b = being(0, 0, 2);
		UniverseInfo info = UniverseInfo.instance();
		know(b, 2, 0, 5);
		know(b, 10, 0, 8);
		// Against a mass of 4, the factor 0.1 asks for 0.4. (10, 0) holds more than (2, 0) and
		// wins, and once (3, 0) holds the same 8 it wins by needing fewer steps.
		assertEquals(at(10, 0), info.findReachableEnergyPoint(b, engine, 0.1f));
		know(b, 3, 0, 8);
		assertEquals(at(3, 0), info.findReachableEnergyPoint(b, engine, 0.1f));
		// Known food grows by 0.1 a turn, so after five turns 8.5 reaches 2.1 x mass.
		assertNull(info.findReachableEnergyPoint(b, engine, 2.1f));
		for (int turn = 0; turn < 5; turn++) {
			info.updateEnergyAtKnownLocations();
		}
		assertEquals(at(3, 0), info.findReachableEnergyPoint(b, engine, 2.1f));
		// Energy 1 above a reserve of 0.6 pays for 13 steps of 0.03 each.
		know(b, 25, 0, 20);
		b.setEnergy(1);
		assertEquals(at(3, 0), info.findReachableEnergyPoint(b, engine, 0.1f));
		b.setEnergy(0.5f);
		// At 0.5 the energy is below the 0.6 reserve, so no step can be paid for and no point is
		// found.
		assertNull(info.findReachableEnergyPoint(b, engine, 0.1f));
	}

	@Test
	public void unhealthySupplierEatsAndAPoorOneGivesNothing() {
		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		being(5, 5, 2);
		QBeing weak = being(5, 5, 0.3f);
		// An unhealthy supplier tends to itself before the others, so it eats.
		Event eat = gs().colonyAction(engine, weak);
		assertEquals(EventKind.ACTION_EAT, eat.kind());
		// It asks for the 10% of mass that it books, not for the rest of its mass.
		assertEquals(0.4f, ((Number) eat.param()).floatValue(), 1e-6);

		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		QBeing poor = being(5, 5, 0.7f);
		being(5, 5, 0.3f);
		assertNull(gs().colonyAction(engine, poor));
	}

	@Test
	public void aHubGivesNothingOfItsReserve() {
		// 1000 turns keep a reserve of 4.004, more than the giver's energy of 3.6.
		game(GameKind.SINGLE, 10, 10, 1000);
		engine.setFood(5, 5, 10, 10, 0);
		QBeing needy = being(5, 5, 2);
		QBeing giver = being(5, 5, 3.6f);
		Event give = gs().colonyAction(engine, giver);
		assertEquals(EventKind.ACTION_GIVE, give.kind());
		assertEquals(0, ((Number) give.param2()).floatValue(), 0);
		// colonyAction only builds the event, and no turn applies it, so the needy being keeps the
		// energy it was placed with.
		assertEquals(2, needy.getEnergy(), 0);
	}

	@Test
	public void goldenLocationsAreTheThreeLargestColonies() {
		game(GameKind.SINGLE, 20, 20);
		ColonyControl control = new ColonyControl();
		// The colony at (x, 0) has 7 - x suppliers.
		for (int x = 1; x <= 6; x++) {
			control.setupColony(point(x, 0, 1), new QBeing());
			for (int i = x; i < 6; i++) {
				control.colonies.get(at(x, 0)).addSupplier(new QBeing());
			}
		}
		// Ranked by supplier count, the three largest colonies are those at x = 1, 2 and 3, with
		// 6, 5 and 4 suppliers.
		assertEquals(Arrays.asList(at(1, 0), at(2, 0), at(3, 0)), control.getGoldenLocations());
	}

	private static void know(QBeing b, int x, int y, float count) {
		UniverseInfo.instance().updateKnownLocation(b, point(x, y, count));
	}

	/**
	 * getEntities hands back the array it is given, so these cells report no ids of their own.
	 */
	private static PointInfo point(final int x, final int y, final float count) {
		return new PointInfo() {
			public Location getLocation() {
				return at(x, y);
			}

			public float getCount(Being being) {
				return count;
			}

			public float getMaxCount(Being being) {
				return 10;
			}

			public float getGrowthRate(Being being) {
				return 0.1f;
			}

			public Integer[] getEntities(Being being, Integer[] ids) {
				return ids;
			}
		};
	}
}
