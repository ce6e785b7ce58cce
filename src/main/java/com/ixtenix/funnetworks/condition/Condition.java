package com.ixtenix.funnetworks.condition;

/**
 * Implementations answer a yes/no condition each time isMet is called.
 */
public interface Condition {

	/**
	 * Tests whether the condition is met.
	 */
	boolean isMet();
}
