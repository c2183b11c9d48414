package ru.ifmo.qbeing.global;

import ru.ifmo.qbeing.QBeing;
import universum.bi.Location;
import universum.bi.UserGameInfo.GameKind;
import universum.engine.Engine;

/** Sets up a game by hand on the stand-in engine, the way the engine drives the being. */
abstract class GameCase {

	Engine engine;

	void game(GameKind kind, int width, int height) {
		game(kind, width, height, 300);
	}

	void game(GameKind kind, int width, int height, int maxTurns) {
		engine = new Engine(width, height, 11);
		engine.newGame(new QBeing(), kind, maxTurns);
	}

	QBeing being(int x, int y, float energy) {
		QBeing b = new QBeing();
		engine.addBeing(b, x, y, energy);
		return b;
	}

	void turns(int n) {
		for (int i = 0; i < n; i++) {
			engine.turn();
		}
	}

	static GlobalStrategy gs() {
		return GlobalStrategy.instance();
	}

	static Location at(int x, int y) {
		return new Location(x, y);
	}
}
