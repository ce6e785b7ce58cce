/*
 * Static maps from a folder key to parsed coordinate arrays, shared by every add-on animation.
 * They are plain HashMaps: a put replaces any earlier entry, and a stored null reads the same as a
 * missing key.
 */
package com.ixtenix.engine.animation;

import java.util.HashMap;
import java.util.Map;

public final class CoordinatesCache {
	public static Map<String, float[]> coords = new HashMap<String, float[]>();
	public static Map<String, float[]> rawValues = new HashMap<String, float[]>();
	
	public static float[] getCoords(String name) {
		return coords.get(name);
	}
	
	public static void putCoords(String name, float[] values) {
		coords.put(name, values);
	}
	
	public static float[] getRawValues(String name) {
		return rawValues.get(name);
	}
	
	public static void putRawValues(String name, float[] values) {
		rawValues.put(name, values);
	}
}
