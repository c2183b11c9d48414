package ru.ifmo.qbeing;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import universum.engine.Engine;

public class RunnerTest {

	@Test
	public void singleGamePlaysThroughAndBreeds() throws Exception {
		Engine.play(new String[] { QBeing.class.getName(), "SINGLE", "200", "7" });
		// gcount counts every BEING_BORN, the first being's too.
		assertTrue(QBeing.gcount + QBeing.gdead > 1);
	}
}
