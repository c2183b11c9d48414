/*
 * Plays each job of the being through Engine turns and checks what it leads to: loading, the reset
 * on a new game, the type chosen at birth, a colony's breeding, feeding, attacking and sending out
 * explorers, explorer and eater moves, recruiting after an attack, and the bookkeeping on death.
 * Each test starts with GameCase.game, which builds a new Engine with seed 11 and calls reinit
 * through newGame, and being() sends BEING_BORN at once, so a state read right after being()
 * reflects the birth handling before any turn. The GlobalStrategy and UniverseInfo singletons and
 * the static QBeing.gcount and gdead carry state between games, and the tests expect newGame to
 * clear them. In Engine.turn food grows, entities act in id order, and then each pays 0.001 ×
 * mass.
 */
package ru.ifmo.qbeing.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.BeingType;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.UserGameInfo.GameKind;

/** One test a job of the being, played through the stand-in engine. */
public class JobsTest extends GameCase {

	@Test
	public void loadingPlacesTheBeingWithItsParams() {
		game(GameKind.SINGLE, 10, 10);
		QBeing b = being(3, 3, 2);
		// Engine.place takes the mass from getParams().M, so 4 here checks the params the being
		// reports at load, and the being's own getMass and getSpeed must agree with them.
		assertEquals(4, engine.getMass(b, engine.getId(b)), 0);
		assertEquals(4, b.getMass(), 0);
		assertEquals(3, b.getSpeed(), 0);
		assertEquals(engine.getLocation(b), b.getLocation());
		assertEquals(1, gs().getAllBeings().size());
	}

	@Test
	public void newGameStartsEmptyAndSetsItsExploreLimit() {
		GameKind[] kinds = { GameKind.DUEL, GameKind.SINGLE, GameKind.JUNGLE };
		// Exploring is expected to end after 150 turns in DUEL and after 200 in SINGLE and JUNGLE,
		// so each pass checks that it is still on one turn before the limit and off at the limit.
		int[] limits = { 150, 200, 200 };
		for (int k = 0; k < kinds.length; k++) {
			game(kinds[k], 20, 20);
			assertTrue(gs().getAllBeings().isEmpty());
			assertTrue(gs().colonyControl.colonies.isEmpty());
			assertEquals(0, UniverseInfo.instance().getExploredLocationCount());
			// These counters are static, so this checks that newGame, through reinit, clears what
			// the previous pass left.
			assertEquals(0, QBeing.gcount + QBeing.gdead);
			// One food cell, with max 1 and no growth, lets the last check of the pass expect a
			// colony.
			engine.setFood(3, 3, 1, 1, 0);
			being(3, 3, 2);
			being(12, 12, 4);
			turns(limits[k] - 1);
			assertFalse(gs().isExploringFinished());
			turns(1);
			assertTrue(gs().isExploringFinished());
			assertFalse(gs().colonyControl.colonies.isEmpty());
		}
	}

	@Test
	public void birthChoosesSupplierExplorerOrEater() {
		game(GameKind.SINGLE, 3, 3);
		engine.setFood(1, 1, 10, 10, 0.01f);
		// Born on the food cell, the being is expected to be a supplier, in state 11. Born on an
		// empty cell while exploring goes on, it is expected to be an explorer, in state 14.
		assertEquals(11, being(1, 1, 2).getState());
		assertEquals(14, being(0, 0, 2).getState());
		// On a 3x3 wrapping map, a being's eight neighbours and its own cell cover all nine cells,
		// so one turn of looking around is enough.
		turns(1);
		// The whole map is known now, so the next birth ends exploring.
		QBeing late = being(2, 2, 2);
		assertTrue(gs().isExploringFinished());
		// State 12 is an eater sent to known food, and its destination is expected to be the only
		// food cell.
		assertEquals(12, late.getState());
		assertEquals(at(1, 1), late.getDestination());
	}

	@Test
	public void colonyBreedsEatsFeedsAttacksAndEmigrates() {
		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		QBeing parent = being(5, 5, 3.3f);
		turns(1);
		// Both births count here: the parent's, sent by addBeing, and the child's, which
		// ACTION_BORN sends during the turn.
		assertEquals(2, QBeing.gcount);
		// The child is placed on the parent's cell, so that cell holds two ids.
		assertEquals(2, engine.getPointInfo(parent).getEntities(parent, new Integer[0]).length);
		float before = engine.getEnergy(parent);
		turns(1);
		// The engine caps eating at 0.1 × mass, 0.4 for mass 4, and upkeep takes 0.001 × 4 =
		// 0.004, so a full meal nets 0.396.
		assertEquals(before + 0.4f - 0.004f, engine.getEnergy(parent), 1e-4);

		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		QBeing strong = being(5, 5, 2.5f);
		QBeing weak = being(5, 5, 0.3f);
		// makeTurn is called directly, so the engine applies nothing and both energies stay as
		// they were placed.
		Event give = strong.makeTurn(engine);
		assertEquals(EventKind.ACTION_GIVE, give.kind());
		assertEquals(weak.getId(), give.param());
		assertEquals(0.16f, (Float) give.param2(), 1e-6);

		// A foreign entity does nothing until a turn is played, so the only thing makeTurn sees
		// change is an enemy on the cell.
		Integer enemy = engine.addForeign(new Object(), 5, 5, 5, 2.5f);
		Event attack = strong.makeTurn(engine);
		assertEquals(EventKind.ACTION_ATTACK, attack.kind());
		assertEquals(enemy, attack.param());

		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 10, 10, 0);
		QBeing[] colony = new QBeing[10];
		for (int i = 0; i < colony.length; i++) {
			colony[i] = being(5, 5, 2);
		}
		// Ten beings share a cell whose food is then cut to 0.05. One makeTurn by the first of
		// them is expected to send nine out as explorers, and the strategy counts them at once.
		engine.setFood(5, 5, 0.05f, 10, 0);
		colony[0].makeTurn(engine);
		int explorers = 0;
		for (QBeing b : colony) {
			explorers += b.getState() == 14 ? 1 : 0;
		}
		assertEquals(9, explorers);
		assertEquals(9, gs().getBeingsByTypeCount(BeingType.TYPE_EXPLORER));
	}

	@Test
	public void explorerSearchesSettlesRestsAndTurnsEater() {
		game(GameKind.SINGLE, 20, 20);
		QBeing e = being(5, 5, 4);
		turns(1);
		Location next = engine.getLocation(e);
		// With no food anywhere, the first move is expected to reach a cell 2 away that is not yet
		// in knownLocations.
		assertEquals(2, engine.distance(at(5, 5), next), 0);
		assertFalse(UniverseInfo.instance().knownLocations.containsKey(next));
		engine.setFood(next.getX(), next.getY(), 10, 10, 0);
		turns(1);
		assertEquals(11, e.getState());
		assertTrue(gs().colonyControl.colonies.containsKey(next));

		game(GameKind.SINGLE, 20, 20);
		QBeing tired = being(5, 5, 1);
		turns(1);
		assertEquals(15, tired.getState());
		engine.setFood(5, 5, 10, 10, 0);
		// Each turn on full food nets at most 0.4 less the 0.004 upkeep, so three turns resting
		// there lift energy from about 1 past 2, and exploring is expected to resume on the turn
		// after that.
		turns(3);
		assertEquals(15, tired.getState());
		assertTrue(engine.getEnergy(tired) >= 2);
		turns(1);
		assertEquals(14, tired.getState());

		game(GameKind.SINGLE, 3, 3);
		QBeing explorer = being(0, 0, 4);
		turns(1);
		being(2, 2, 2);
		// The birth that follows a fully known map ends exploring, and every explorer is then
		// expected to become an eater in state 13.
		assertEquals(13, explorer.getState());
		assertEquals(0, gs().getBeingsByTypeCount(BeingType.TYPE_EXPLORER));
	}

	@Test
	public void eaterHeadsForKnownFoodAndSettles() {
		// The three beings see x from 0 to 2, 3 to 5 and 6 to 8 across all three rows, which is
		// the whole 9x3 map after one turn.
		game(GameKind.SINGLE, 9, 3);
		engine.setFood(4, 1, 10, 10, 0.01f);
		being(4, 1, 2);
		QBeing eater = being(1, 1, 4);
		being(7, 1, 4);
		turns(1);
		being(4, 1, 2);
		assertEquals(13, eater.getState());
		Location food = at(4, 1);
		float distance = engine.distance(engine.getLocation(eater), food);
		// A start further away than one move makes the eater take several steps, so the loop can
		// check each step.
		assertTrue(distance > eater.getSpeed());
		turns(1);
		assertEquals(12, eater.getState());
		assertEquals(food, eater.getDestination());
		int steps = 0;
		// Each turn must bring the eater strictly closer or onto the food, and the limit of 10
		// ends the loop if it never settles.
		while (eater.getState() == 12 && steps < 10) {
			turns(1);
			float now = engine.distance(engine.getLocation(eater), food);
			assertTrue(now < distance || now == 0);
			distance = now;
			steps++;
		}
		assertEquals(3, steps);
		assertEquals(11, eater.getState());
		assertTrue(gs().colonyControl.getSuppliersList(food).contains(eater));
	}

	@Test
	public void attackedSupplierRecruitsEatersWhoRejoin() {
		game(GameKind.DUEL, 20, 20);
		engine.setFood(2, 2, 10, 10, 0);
		engine.setFood(10, 10, 10, 10, 0);
		being(2, 2, 3.1f);
		QBeing helper = being(10, 10, 2.5f);
		// The foreign entity has the highest id, so it acts last: it attacks the first being in
		// its cell and takes min(0.2 × 8, 3.1) = 1.6 of the supplier's energy after both own
		// beings have acted.
		engine.addForeign(new Object(), 2, 2, 8, 4);
		turns(1);
		assertEquals(16, helper.getState());
		assertEquals(at(2, 2), helper.getDestination());
		// From (10, 10) to (2, 2) is a distance of 8, which takes three moves at speed 3, so 10
		// turns leave room for the way there and for rejoining.
		for (int i = 0; i < 10 && helper.getState() == 16; i++) {
			turns(1);
		}
		assertEquals(11, helper.getState());
		assertEquals(at(2, 2), engine.getLocation(helper));
		assertTrue(gs().colonyControl.getSuppliersList(at(2, 2)).contains(helper));
	}

	@Test
	public void deadBeingLeavesCountsAndColony() {
		game(GameKind.SINGLE, 10, 10);
		engine.setFood(5, 5, 1, 1, 0);
		being(5, 5, 0.003f);
		// Food is set before the birth so that the being is born a supplier, then removed so that
		// nothing it eats can keep it alive.
		engine.setFood(5, 5, 0, 0, 0);
		assertEquals(1, gs().getBeingsByTypeCount(BeingType.TYPE_EATER));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured so the printed dead count can be checked, and the finally block
		// restores it even when the turn throws.
		System.setOut(new PrintStream(log, true));
		try {
			// Upkeep of 0.001 × 4 = 0.004 is more than the 0.003 it holds, so its energy drops to
			// 0 or below and the engine sends BEING_DEAD at the end of this turn.
			turns(1);
		} finally {
			System.setOut(out);
		}
		assertEquals(0, gs().getBeingsByTypeCount(BeingType.TYPE_EATER));
		assertNull(gs().colonyControl.getSuppliersList(at(5, 5)));
		assertEquals(1, QBeing.gdead);
		assertTrue(log.toString().contains("dead: 1"));
	}
}
