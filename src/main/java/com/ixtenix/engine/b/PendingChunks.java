/*
 * Holds start-buffer state for one VoiceProcessor; its lists, counts and ready flag are set by
 * that processor's reset, while the constructor seeds currentRate and enabled from its config.
 */
package com.ixtenix.engine.b;

import java.util.List;

public final class PendingChunks {
    VoiceProcessor owner;
    boolean ready;
    boolean enabled = true;
    List<short[]> chunks;
    List<Integer> chunkSizes;
    int pendingSamples;
    int targetSamples;
    int currentRate;

    public PendingChunks(VoiceProcessor owner) {
        this.owner = owner;
        this.currentRate = owner.config.lowRate;
        this.enabled = owner.config.enabled;
    }
}
