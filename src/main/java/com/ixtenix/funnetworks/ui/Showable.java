/*
 * A component that can be made visible or hidden on request.
 */
package com.ixtenix.funnetworks.ui;

public interface Showable extends Component {
	/**
	 * Shows the object.
	 */
	void show();

	/**
	 * Hides the object.
	 */
	void hide();
}
