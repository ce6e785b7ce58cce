package com.ixtenix.engine.audio;

/**
 * Marker type with no methods; PlaybackSink only checks whether one is set.
 */
public interface SoundEventListener {}
