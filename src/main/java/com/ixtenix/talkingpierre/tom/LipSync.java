/*
 * Drives a talk animation from recorded speech. The constructor starts a background thread that
 * runs VoiceProcessor over the samples and stores the processed output in samples under the object
 * lock. If that output is not ready, prepare adds no frames. Otherwise it builds one talk frame
 * per tenth of a second, picks each mouth image from processor.getPitch, and attaches the
 * processed sound to the first frame. onFrame records the index for getFrame, and finishing
 * releases a new TomLeave.
 */
package com.ixtenix.talkingpierre.tom;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.audio.BufferSound;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.engine.b.ProcessorConfig;
import com.ixtenix.engine.b.VoiceProcessor;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.speech.AnimationHost;
import com.ixtenix.talkingfriends.speech.SpeechAnimation;

import org.springframework.util.Assert;

/**
 * Lip sync to speech sound.
 */
public final class LipSync extends AnimatingThread implements AnimationHost {

    /**
     * Static, so every instance shares these buffers. The first worker thread allocates them,
     * sized for 15 s and 0.2 s of samples, and later instances reuse them.
     */
    private static short[] recordBuffer;
    private static short[] historyBuffer;

    private final SpeechAnimation speechAnimation;
    private VoiceProcessor processor;
    private short[] samples;
    private int currentFrame;

    public LipSync(SpeechAnimation pSpeechAnimation, final short[] pSamples) {
        Assert.notNull(pSpeechAnimation, "speechAnimation must not be null");
        speechAnimation = pSpeechAnimation;
        
        new Thread() {
            @Override
            public void run() {
                processor = new VoiceProcessor(new ProcessorConfig(8, 15.0F),
                        15 * TalkingFriendsApplication.sampleRate,
                        TalkingFriendsApplication.sampleRate * 2 / 10,
                        TalkingFriendsApplication.sampleRate);
                if (recordBuffer == null) {
                    recordBuffer = new short[15 * TalkingFriendsApplication.sampleRate];
                    historyBuffer = new short[2 * TalkingFriendsApplication.sampleRate / 10];
                }
                processor.workBuf = recordBuffer;
                processor.tempBuf = historyBuffer;
                processor.process(pSamples, pSamples.length, true);
                // Pairs with the lock in prepare, so prepare sees either null or the finished
                // output.
                synchronized (LipSync.this) {
                    short[] outBuf = new short[processor.outCount];
                    int filled = processor.fillOutput(outBuf, 0, outBuf.length);
                    // fillOutput can return fewer than outCount samples; the array is then cut to
                    // that length, so samples.length matches the real sound.
                    if (filled < outBuf.length) {
                        short[] o = new short[filled];
                        System.arraycopy(outBuf, 0, o, 0, o.length);
                        outBuf = o;
                    }
                    samples = outBuf;
                }
            }
        }.start();

        setFrameRate(50);
    }

    @Override
    public void prepare() {
        super.prepare();

        synchronized (this) {
            if (samples == null) {
                return;
            }
        }

        BufferSound bufferSound = new BufferSound(samples);
        int soundLength = samples.length;

        int startFrame = 0;
        // Each frame covers sampleRate / 10 samples; at 44100 Hz, 22050 samples give 5 frames and
        // any remainder is dropped.
        int nOfFrames = (soundLength + startFrame) / (TalkingFriendsApplication.sampleRate / 10);
        addAnimation(speechAnimation.getTalkAnimation());

        for (int i = 0; i < nOfFrames; ++i) {
            int value = processor.getPitch(i);
            int val = 0;
            // Example mapping: 3000 gives 0; 5000 gives 5000 / 1024 = 4; 20000 gives 10 + 9976 /
            // 4400 = 12. Results stay at or below 15, and anything under 3 is replaced by a random
            // value from randomBetween(1, 4).
            if (value < 4000) {
                val = 0;
            } else if (value < 10024) {
                val = Math.abs(value) / 1024;
            } else {
                val = (Math.abs(value) - 10024) / 4400 + 10;
                if (val > 15) {
                    val = 15;
                }
            }
            if (val < 3) {
                val = Engine.getInstance().randomBetween(1, 4);
            }
            // val is the image index within the talk clip.
            addTalk(val);
        }

        // If the output is shorter than one frame, there are no frames and no sound is attached.
        if (frames.size() > 0) {
            frameAt(0).soundPlayer = bufferSound;
        }
    }

    /**
     * Left empty, so the base reset does not run.
     */
    @Override
    public void reset() {
        
    }

    @Override
    public void onFinish() {
        super.onFinish();
        new TomLeave().release();
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    public Sound getClip() {
        // Sound reaches playback through the first frame's soundPlayer, not through this getter.
        return null;
    }

    @Override
    public int getFrame() {
        return currentFrame;
    }

    @Override
    public void onFrame(int index) {
        super.onFrame(index);
        currentFrame = index;
    }
}
