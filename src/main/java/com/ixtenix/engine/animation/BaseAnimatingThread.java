package com.ixtenix.engine.animation;

/**
 * Adds nothing to AnimatingThread.
 */
public abstract class BaseAnimatingThread extends AnimatingThread {
}
