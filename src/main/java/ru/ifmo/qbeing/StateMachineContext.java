/*
 * Typed accessors over a string-keyed HashMap that carries one event's data. The being, engine
 * interface, event and sender use fixed keys, while other code adds its own keys such as "forces",
 * "enemy", "location" and "supportNeeded". Getters cast, so an absent key yields null.
 */
package ru.ifmo.qbeing;

import java.util.HashMap;

import universum.bi.BeingInterface;
import universum.bi.Event;

public class StateMachineContext extends HashMap <String, Object>{

	public StateMachineContext() {
	}
	
	public StateMachineContext(QBeing e, BeingInterface bi) {
		setBeing(e);
		setBeingInterface(bi);
	}
	
	public void setBeing(QBeing be) {
		put("being", be);
	}

	public QBeing getBeing() {
		return (QBeing) get("being");
	}
	
	public BeingInterface getBeingInterface() {
		return (BeingInterface)get("bi");
	}
	
	public Event getEvent() {
		return (Event)get("e");
	}

	public void setBeingInterface(BeingInterface bi) {
		put("bi", bi);
	}

	public void setEvent(Event e) {
		put("e", e);
	}

	public void setSender(QBeing qBeing) {
		put("sender", qBeing);		
	}
	
	public QBeing getSender() {
		return (QBeing) get("sender");
	}

}
