/*
 * Single-state automaton reached through GlobalStrategy.instance().getAutomata() that receives
 * codes 200, 201 and 202 from EventManager. In state 20, each code is forwarded to one
 * GlobalStrategy call, reading the being, sender or interface from the context stored for that
 * call.
 */
package ru.ifmo.qbeing;

import ru.ifmo.qbeing.global.GlobalStrategy;

import universum.bi.BeingInterface;

public class StrategyAutomata {
	
	/**
	 * Never changes, since no event assigns it.
	 */
	private int state = 20;
	private GlobalStrategy sm;
	private StateMachineContext ctx;
	
	public StrategyAutomata(GlobalStrategy sm) {
		this.sm = sm;
	}
	
	public void processStrategyEvent(int e, StateMachineContext ctx) {	
		this.ctx = ctx;
		switch (state) {
		case 20:
			switch (e) {
			case 200:
				checkStep();
				break;
			case 201:
				registerBeing();
				break;
			case 202:
				beingDead();
				break;
			}
			break;
		}
	}

	private void beingDead() {
		sm.beingDead(ctx.getBeing());
	}

	private void checkStep() {
		sm.checkStep(ctx.getBeingInterface());		
	}

	private void registerBeing() {
		QBeing qBeing = ctx.getSender();
		BeingInterface bi = ctx.getBeingInterface();
		// The initial state is set before the being is counted.
		sm.setInitialState(qBeing, bi);
		sm.incBeingCount();		
	}

}
