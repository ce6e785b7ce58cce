package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose field names are read and written by name (JSON-bound), so that they keep
 * their names.
 */
public interface NonObfuscatable {
}
