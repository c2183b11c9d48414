/*
 * Routes numbered events either to one being's own automaton or to the single strategy automaton
 * reached through GlobalStrategy.instance().
 */
package ru.ifmo.qbeing;

import ru.ifmo.qbeing.global.GlobalStrategy;

public class EventManager {

	public static void handleBeingEvent(int code, QBeing qb,
			StateMachineContext ctx) {
		qb.getAutomata().processBeingEvent(code, ctx);
	}
	
	public static void handleStrategyEvent(int code, 
			StateMachineContext ctx) {
		GlobalStrategy.instance().getAutomata().processStrategyEvent(code, ctx);
	}

}
