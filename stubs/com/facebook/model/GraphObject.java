// Stands for the Facebook SDK's GraphObject (plain stand-in): a graph API answer read by property name.
package com.facebook.model;

public interface GraphObject {
	/**
	 * Only getProperty is declared, while the SDK's interface also has setProperty, asMap and
	 * cast.
	 */
	Object getProperty(String propertyName);
}
