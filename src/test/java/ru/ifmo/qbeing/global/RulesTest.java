package ru.ifmo.qbeing.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.BeingUtil;
import universum.bi.Being;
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
		assertEquals(at(18, 1), BeingUtil.stepToward(engine, b, at(15, 1)));
		assertEquals(at(18, 19), BeingUtil.stepToward(engine, b, at(18, 19)));
		assertEquals(at(4, 4), BeingUtil.stepToward(engine, b, at(10, 5)));
	}

	@Test
	public void reachableEnergyPointPrefersEnergyThenFewerSteps() {
		game(GameKind.SINGLE, 50, 50);
		QBeing b = being(0, 0, 2);
		UniverseInfo info = UniverseInfo.instance();
		know(b, 2, 0, 5);
		know(b, 10, 0, 8);
		assertEquals(at(10, 0), info.findReachableEnergyPoint(b, engine, 0.1f));
		know(b, 3, 0, 8);
		assertEquals(at(3, 0), info.findReachableEnergyPoint(b, engine, 0.1f));
		// Energy 1 above a reserve of 0.6 pays for 13 steps of 0.03 each.
		know(b, 25, 0, 20);
		b.setEnergy(1);
		assertEquals(at(3, 0), info.findReachableEnergyPoint(b, engine, 0.1f));
		b.setEnergy(0.5f);
		assertNull(info.findReachableEnergyPoint(b, engine, 0.1f));
	}

	@Test
	public void unhealthySupplierEatsAndAPoorOneGivesNothing() {
		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		being(5, 5, 2);
		QBeing weak = being(5, 5, 0.3f);
		// An unhealthy supplier tends to itself before the others, so it eats.
		assertEquals(EventKind.ACTION_EAT, gs().colonyAction(engine, weak).kind());

		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		QBeing poor = being(5, 5, 0.7f);
		being(5, 5, 0.3f);
		assertNull(gs().colonyAction(engine, poor));
	}

	private static void know(QBeing b, final int x, final int y, final float count) {
		UniverseInfo.instance().updateKnownLocation(b, new PointInfo() {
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
		});
	}
}
