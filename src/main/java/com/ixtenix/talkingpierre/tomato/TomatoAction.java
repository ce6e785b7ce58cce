/*
 * Base for the tomato animations; nextAction names the action that follows.
 */
package com.ixtenix.talkingpierre.tomato;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

public abstract class TomatoAction extends PierreBaseAnimation {
	
	public abstract TomatoAction nextAction();

}
