package com.ixtenix.engine.animation;

/**
 * Adds nothing to AnimatingThread, so subclasses still implement execute().
 */
public abstract class BaseAnimatingThread extends AnimatingThread {
}
