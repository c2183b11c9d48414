/*
 * Plays 60 turns of a SINGLE game on a 12x12 map with one food cell, records the strategy's eater
 * and explorer counts and QBeing.gdead, then plays one more turn. It then checks that the visible
 * MyDebugInfo window shows the recorded values. The test is skipped where AWT has no display, and
 * it finds the window by searching every open frame.
 */
package ru.ifmo.qbeing.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;

import org.junit.Assume;
import org.junit.Test;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.BeingType;
import universum.bi.UserGameInfo.GameKind;
import universum.engine.Engine;

public class MyDebugInfoTest {

	@Test
	public void windowShowsTheStrategyCounts() {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Engine engine = new Engine(12, 12, 5);
		engine.setFood(6, 6, 20, 20, 0.5f);
		QBeing first = new QBeing();
		engine.newGame(first, GameKind.SINGLE, 100);
		engine.addBeing(first, 2, 2, 2);
		for (int i = 0; i < 60; i++) {
			engine.turn();
		}
		GlobalStrategy gs = GlobalStrategy.instance();
		String eaters = String.valueOf(gs.getBeingsByTypeCount(BeingType.TYPE_EATER));
		String explorers = String.valueOf(gs.getBeingsByTypeCount(BeingType.TYPE_EXPLORER));
		String dead = String.valueOf(QBeing.gdead);
		// The window is refreshed once a turn, when the first being acts, before any state changes.
		engine.turn();
		MyDebugInfo window = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MyDebugInfo && f.isVisible()) {
				window = (MyDebugInfo) f;
			}
		}
		assertNotNull(window);
		// The captions passed to value() must match the label text exactly, trailing space
		// included.
		assertEquals(eaters, value(window, "eaters: "));
		assertEquals(explorers, value(window, "explorers: "));
		assertEquals(dead, value(window, "dead: "));
	}

	private static String value(MyDebugInfo window, String caption) {
		Component[] row = window.getContentPane().getComponents();
		// The content pane is read as pairs of labels with the caption first, so a stride of two
		// visits only captions, and a caption that is not found gives null.
		for (int i = 0; i < row.length; i += 2) {
			if (((JLabel) row[i]).getText().equals(caption)) {
				return ((JLabel) row[i + 1]).getText();
			}
		}
		return null;
	}
}
