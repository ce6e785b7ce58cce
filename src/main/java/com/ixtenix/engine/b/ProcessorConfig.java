/*
 * Carries the settings a VoiceProcessor reads at construction and while start buffering.
 */
package com.ixtenix.engine.b;

public final class ProcessorConfig {
    boolean enabled = true;
    int lowRate = -4;
    int highRate = -8;
    int channels = 6;
    float rateChange = 15.0F;
    float tempoChange = 0.0F;

    private ProcessorConfig(boolean enabled, int lowRate, int highRate, int channels, float rateChange, float tempoChange) {
        this.enabled = enabled;
        this.lowRate = lowRate;
        this.highRate = highRate;
        this.channels = channels;
        this.rateChange = rateChange;
        this.tempoChange = tempoChange;
    }

    /**
     * Only this constructor is public, so every instance built outside the class has enabled
     * false, both rates 0 and no tempo change; the field initializers are always overwritten.
     */
    public ProcessorConfig(int channels, float rateChange) {
        this(false, 0, 0, channels, rateChange, 0.0F);
    }
}
