package ru.ifmo.qbeing.common;

/**
 * Interface collects parameters in one place to simplify tuning
 *
 */
public interface BehaviourConstants {

	/** minimal count of food for eaters in a cells (K-explored) */
	public static final float MIN_EXP_FOOD = 0.3f;
	
	/** normal count of food for eaters in a cells (K-explored) */
	public static final float NORM_EXP_FOOD = 0.5f;
	
	/** L - health */		
	public static final float MIN_HEALTH = 0.151f;

	/** (L) */
	public static final float MIN_FEED_ENERGY = 0.1f;

	/** start colony amount */
	public static final float MIN_START_COLONY_ENERGY = 0.05f;
		
	public static final float EQUAL_FEED_ENERGY = 0.1f;
	/** stop some explorers */
	public static final float MAP_EXPLORED_RATE_SINGLE = 0.99f;
	/**
	 * Duel and jungle modes have their own explored-rate cut-offs; jungle stops explorers earlier,
	 * at 95% instead of 99%.
	 */
	public static final float MAP_EXPLORED_RATE_DUEL = 0.99f;
	public static final float MAP_EXPLORED_RATE_JUNGLE = 0.95f;

	/** minimal default EaterPercent */
	public static final float MIN_EATER_PERCENT = 0.01f;

	/** equal for attack or run from */
	public static final float EQUAL_DISTANCE = 1f;

	/** (L) */
	public static final float MIN_EATER_ATTACK_ENERGY = 0.3f;

	/** (K-mass*){@ExpMap} */
	public static final int MAX_EXPLORE_STEPS_SINGLE = 200;
	/**
	 * Duel mode allows fewer explore steps than single and jungle mode, 150 against 200.
	 */
	public static final int MAX_EXPLORE_STEPS_DUEL = 150;
	public static final int MAX_EXPLORE_STEPS_JUNGLE = 200;
	
	/** Max explorers count */
	public static final int MAX_EXPLORER_COUNT = 1000;

	/** (K-explored of food) */
	public static final float MIN_FOOD_FOR_EATER = 0.1f;
		
	/** (K-MAXcount) */
	public static final float CHANGE_FEED_PLACE_REQUIRED = 0.2f;
	
	/** (L-count) */
	public static final float KEEP_EATERS_WHEN_LACK_OF_FOOD = 0.1f;
	
	/** (L) liquidate an explosive */
	public static final float MIN_ENERGY_TO_GIVE = 0.2f;		

	/** K-speed */
	public static final float GIVE_TO_OTHER_IF_REQUIRED_LESS = 0.01f;

	/** K*L max give energy*/
	public static final float MAX_GIVE_ENERGY = 0.04f;	

	/** rate for feeding not to die, 1 = no need to feed */
	public static final float FEED_NOT_TO_DIE = 0.1f;	

	/** (K-recommendation) */
	public static final int MAX_MASS = 4;

	public static final int SPEED = 3;

	/** coeficient to trasform mass to energy */
	public static final float ENERGY_FROM_MASS = 0.6f;

	/** energy amount from started giver. go to */
	public static final float SUPPORT_ENERGY = 0.5f;

}
