/*
 * Empty marker interface, used as the fallback-callback parameter type in UriOpener's progress
 * helper.
 */
package com.ixtenix.funnetworks.util;

public interface OpenCallback {
}
