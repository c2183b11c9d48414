package ru.ifmo.qbeing.common;

/**
 * The kinds of own beings that GlobalStrategy counts: states 11-13 are eaters, 14-15 explorers.
 */
public enum BeingType {
	TYPE_EATER,
	TYPE_EXPLORER
}
