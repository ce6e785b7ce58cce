package com.ixtenix.engine.audio;

/**
 * Marker type with no methods; AudioPipeline holds one that is never set.
 */
public interface SoundEventListener {}
