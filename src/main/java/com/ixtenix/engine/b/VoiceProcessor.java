/*
 * Detects where speech starts in incoming 16-bit blocks, passes the speech to soundTouch, and
 * collects the blocks it returns into workBuf, which fillOutput later plays back with trimming,
 * optional delay and echo, normalization and gain. Until a block is loud enough, process keeps a
 * rolling noise level from recent block peaks; it can then hold back the first half second to
 * estimate the voice frequency and choose config.lowRate or config.highRate. Each call reads
 * blocks back through the optional resampler and FirFilter and updates a curve of one level value
 * per 100 ms window. The working buffers and peak levels are static, so instances can share them;
 * process and flush are synchronized, reset is not.
 */
package com.ixtenix.engine.b;

import com.ixtenix.soundtouch.FloatArray;
import com.ixtenix.soundtouch.JSoundTouchJNI;
import com.ixtenix.soundtouch.SoundTouch;
import com.ixtenix.soundtouch.d;
import com.ixtenix.soundtouch.e;
import com.ixtenix.soundtouch.g;
import com.ixtenix.soundtouch.i;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VoiceProcessor {
    public static final String className = VoiceProcessor.class.getName();
    /**
     * Obtained from d.a(sampleRate) in the constructor; process uses it only when useResampler is
     * true.
     */
    private g resampler;
    private boolean useResampler;
    public SoundTouch soundTouch;
    public int sampleRate;
    private int lastIndex;
    private int frameCount;
    /**
     * One entry per windowSize samples of workBuf; -1 marks a window not yet measured, otherwise
     * the lower edge of a histogram bin computed in process.
     */
    private int[] pitchCurve;
    private int windowSize;
    private int bufferCapacity;
    /**
     * Count of valid samples written to workBuf since reset, and the next write position.
     */
    public int outCount;
    /**
     * Allocated by the first instance and sized by its capacity and blockSize; later instances
     * reuse these arrays, or replace one that is too small for their own sizes.
     */
    private static short[] sharedInput;
    private static short[] sharedOutput;
    /**
     * Alias of sharedInput: it holds quiet pre-speech copies and then the output read back, so
     * instances sharing it overwrite each other.
     */
    public short[] workBuf;
    public short[] tempBuf;
    private int blockSize;
    private int delayOffset;
    private int echoOffset;
    /**
     * Thresholds are the larger of level times factor and level plus margin; the rise pair applies
     * before speech starts, the fall pair after.
     */
    private double riseFactor = 1.3D;
    private double fallFactor = 1.2D;
    private int riseMargin = 2000;
    private int fallMargin = 1000;
    private int histBins = 32;
    /**
     * Set to 32768 / histBins in the constructor, which is 1024 with the default 32 bins.
     */
    private int binWidth;
    private int historyLen;
    private int[] history;
    private short avgLevel;
    /**
     * Largest positive sample read back since reset; fillOutput normalizes by it.
     */
    private short maxSample;
    private int callCount;
    public int triggerFrames;
    public double trimRatio;
    private int quietSamples;
    private int quietFrames;
    public boolean finished;
    public boolean speechStarted;
    private int lastLength;
    private boolean needReset;
    private PitchListener listener;
    /**
     * Length of the quiet tail, scaled by trimRatio, that fillOutput drops from the end of the
     * output.
     */
    private int trimSamples;
    private SampleFilter preFilter;
    private SampleFilter postFilter;
    private double rateScale;
    public PendingChunks startBuffer;
    /**
     * Static, and zeroed by any instance's reset; fillOutput uses them only when both are
     * positive.
     */
    public static float outputPeak = 0.0F;
    public static float inputPeak = 0.0F;
    public List<short[]> outputs;
    ProcessorConfig config;

    public VoiceProcessor(ProcessorConfig config, int capacity, int blockSize, int sampleRate) {
        this.binWidth = 32768 / this.histBins;
        this.historyLen = 5;
        this.triggerFrames = 5;
        this.trimRatio = 0.2D;
        this.history = new int[this.historyLen];
        this.rateScale = 1.0D;
        this.bufferCapacity = capacity;
        this.sampleRate = sampleRate;
        this.outCount = 0;
        this.blockSize = blockSize;
        if (sharedInput == null || sharedInput.length < this.bufferCapacity) {
            sharedInput = new short[this.bufferCapacity];
        }
        if (sharedOutput == null || sharedOutput.length < blockSize) {
            sharedOutput = new short[blockSize];
        }

        this.workBuf = sharedInput;
        this.tempBuf = sharedOutput;
        // 100 ms windows, e.g. 4410 samples at 44100 Hz.
        this.windowSize = sampleRate / 10;
        this.soundTouch = new SoundTouch(sampleRate);
        this.config = config;
        this.soundTouch.a(config.channels);
        JSoundTouchJNI.SoundTouch_setRateChange(this.soundTouch.b, this.soundTouch, config.rateChange);
        JSoundTouchJNI.SoundTouch_setTempoChange(this.soundTouch.b, this.soundTouch, config.tempoChange);
        // A tempoChange of 15 gives 1.15; fillOutput divides the trim by it.
        this.rateScale = 1.0D + (double)config.tempoChange * 0.01D;
        // Must exist before reset below, which fills its lists; pitchCurve likewise has to be
        // allocated first.
        this.startBuffer = new PendingChunks(this);
        JSoundTouchJNI.SoundTouch_setSampleRate(this.soundTouch.b, this.soundTouch, sampleRate);
        this.soundTouch.a(e.i, 0);
        this.soundTouch.a(e.g, 0);
        this.soundTouch.a(e.j, 40);
        this.soundTouch.a(e.k, 15);
        this.soundTouch.a(e.l, 8);
        // Number of 100 ms windows that fit in the buffer, e.g. capacity 441000 at 44100 Hz gives
        // 100.
        this.frameCount = capacity * 10 / sampleRate;
        this.pitchCurve = new int[this.frameCount];
        this.reset();
        for(int n = 0; n < this.historyLen; ++n) {
            this.history[n] = 0;
        }

        this.resampler = d.a(sampleRate);
        this.initOutputList();
        MainProxy.ensureReady();
    }

    /**
     * Restores per-utterance state, including the start buffer and soundTouch via
     * SoundTouch_clear. The peak history is kept, so the noise level carries over, while the
     * static peaks are zeroed for every instance.
     */
    public final void reset() {
        this.initOutputList();
        this.maxSample = 0;
        this.quietSamples = 0;
        this.trimSamples = 0;
        this.outCount = 0;
        this.speechStarted = false;
        this.finished = false;
        this.quietFrames = 0;
        this.lastLength = 0;
        for(int i = 0; i < this.frameCount; ++i) {
            this.pitchCurve[i] = -1;
        }

        this.lastIndex = 0;
        this.avgLevel = 0;
        this.callCount = 0;
        this.needReset = false;
        this.startBuffer.chunks = new LinkedList<short[]>();
        this.startBuffer.chunkSizes = new LinkedList<Integer>();
        this.startBuffer.pendingSamples = 0;
        this.startBuffer.targetSamples = this.startBuffer.owner.sampleRate / 2;
        this.startBuffer.ready = false;
        VoiceProcessor.inputPeak = 0.0F;
        VoiceProcessor.outputPeak = 0.0F;
        JSoundTouchJNI.SoundTouch_clear(this.soundTouch.b, this.soundTouch);

    }

    /**
     * Synchronized like process, so a flush cannot interleave with a call that is feeding or
     * reading soundTouch.
     */
    public final synchronized void flush() {
        JSoundTouchJNI.SoundTouch_flush(this.soundTouch.b, this.soundTouch);
    }

    /**
     * Indexes past the end are clamped to the last window; a negative index is not clamped and
     * throws ArrayIndexOutOfBoundsException.
     */
    public final int getPitch(int index) {
        index = index > this.pitchCurve.length - 1 ? this.pitchCurve.length - 1 : index;
        return this.pitchCurve[index];
    }

    /**
     * Returns a copy, so callers cannot change the curve that process fills.
     */
    public final int[] getPitchCurve() {
        return this.pitchCurve.clone();
    }

    /**
     * Largest absolute value among the first length samples, 0 when length is 0; in int arithmetic
     * Math.abs(-32768) is 32768.
     */
    private static int peakAbs(short[] samples, int length) {
        int peak = 0;

        for(int n = 0; n < length; ++n) {
            int magnitude = Math.abs(samples[n]);
            if (magnitude > peak) {
                peak = magnitude;
            }
        }

        return peak;
    }

    /**
     * Pushes this block's peak and sets avgLevel to the integer mean of the history, e.g. peaks 0,
     * 0, 0, 0, 5000 give 1000, so the level moves gradually over five blocks.
     */
    private void updateLevel(short[] samples, int length) {
        this.pushHistory(peakAbs(samples, length));
        int sum = 0;

        for(int n = 0; n < this.historyLen; ++n) {
            sum += this.history[n];
        }

        this.avgLevel = (short)(sum / this.historyLen);
    }

    /**
     * Shifts entries left, dropping the oldest, and stores level as the newest.
     */
    private void pushHistory(int level) {
        for(int n = 1; n < this.historyLen; ++n) {
            this.history[n - 1] = this.history[n];
        }

        this.history[this.historyLen - 1] = level;
    }

    /**
     * Called once per incoming block: first it decides whether speech has started or ended, then
     * it passes started speech on and reads results into workBuf, and last it updates the level
     * curve. Only the first length entries of samples are used.
     */
    public final synchronized void process(short[] samples, int length, boolean forceStart) {
        if (this.needReset) {
            this.reset();
        }

        ++this.callCount;
        // forceStart skips both detectors for this call and marks speech as started.
        if (forceStart) {
            this.speechStarted = true;
        } else if (this.speechStarted) {
            if (!this.finished) {
                boolean quiet = false;
                short threshold;
                // After start a sample counts as loud above max(level * 1.2, level + 1000);
                // avgLevel 1000 gives 2000.
                if ((threshold = (short)((int)((double)this.avgLevel * this.fallFactor))) < this.avgLevel + this.fallMargin) {
                    threshold = (short)(this.avgLevel + this.fallMargin);
                }

                int loudCount = 0;

                for(int n = 0; n < length; ++n) {
                    if (Math.abs(samples[n]) > threshold) {
                        ++loudCount;
                    }
                }

                // Fewer than 20 loud samples makes the block quiet, whatever its length.
                if (loudCount < 20) {
                    quiet = true;
                }

                if (quiet) {
                    ++this.quietFrames;
                    this.quietSamples += length;
                    // Five consecutive quiet blocks end the speech; e.g. five blocks of 1024 give
                    // 5120 quiet samples and a trim of 1024.
                    if (this.quietFrames >= this.triggerFrames) {
                        this.finished = true;
                        if (!forceStart) {
                            this.trimSamples = (int)((double)this.quietSamples * this.trimRatio);
                        }
                    }

                    // Only the second and later quiet blocks enter the peak history; avgLevel is
                    // not recomputed here.
                    if (this.quietFrames > 1) {
                        this.pushHistory(peakAbs(samples, length));
                    }
                } else {
                    // A loud block restarts the count, so only an unbroken run of quiet blocks
                    // ends speech.
                    this.quietFrames = 0;
                    this.quietSamples = 0;
                }
            }
        } else if (this.callCount <= 1) {
            // The first block after reset only seeds the noise level and cannot start speech.
            this.updateLevel(samples, length);
        } else {
            short level = this.avgLevel;
            short threshold;
            // Before start the threshold is max(level * 1.3, level + 2000): avgLevel 1000 gives
            // 3000.
            if ((threshold = (short)((int)((double)level * this.riseFactor))) < this.avgLevel + this.riseMargin) {
                threshold = (short)(this.avgLevel + this.riseMargin);
            }

            boolean loud = false;
            short loudCount = 0;
            long sum = 0L;

            for(int n = 0; n < length; ++n) {
                int magnitude = Math.abs(samples[n]);
                sum += (long)magnitude;
                if (magnitude > threshold) {
                    ++loudCount;
                }
            }

            // Speech starts only if the mean magnitude is at least 50 and more than 20 samples
            // pass the threshold.
            if (sum >= (long)(length * 50) && loudCount > 20) {
                loud = true;
            }

            if (loud) {
                this.speechStarted = true;
            } else {
                // Quiet pre-speech blocks are copied to the start of workBuf and folded into the
                // noise level.
                System.arraycopy(samples, 0, this.workBuf, 0, length);
                this.lastLength = length;
                this.updateLevel(samples, length);
            }
        }

        if (this.speechStarted) {
            // A block that starts speech is passed on in the same call that detected it.
            if (length != 0) {
                boolean buffered = false;
                PendingChunks pending;
                // Once the start buffer has fired, or when it is disabled, blocks take the direct
                // path below.
                if ((pending = this.startBuffer).ready) {
                    buffered = false;
                } else if (pending.enabled) {
                    short[] chunk = new short[length];
                    System.arraycopy(samples, 0, chunk, 0, length);
                    pending.chunks.add(chunk);
                    pending.chunkSizes.add(length);
                    pending.pendingSamples += length;
                    // Blocks are held until about half a second (sampleRate / 2) has gathered;
                    // held blocks are neither recorded nor passed on yet.
                    if (pending.pendingSamples < pending.targetSamples) {
                        buffered = true;
                    } else {
                        pending.ready = true;
                        // The held chunks, the current one included, are joined in arrival order,
                        // so the current block is not passed again below.
                        short[] joined = new short[pending.pendingSamples];
                        int offset = 0;

                        for(int n = 0; n < pending.chunks.size(); ++n) {
                            System.arraycopy(pending.chunks.get(n), 0, joined, offset, pending.chunkSizes.get(n));
                            offset += pending.chunkSizes.get(n);
                        }

                        int total = joined.length;
                        // Lags from sampleRate / 80 down to just above sampleRate / 400 are tried;
                        // at 44100 Hz that is 551 down to 111.
                        int minLag = pending.owner.sampleRate / 400;
                        int maxLag = pending.owner.sampleRate / 80;
                        float bestDiff = -1.0F;
                        int bestLag = 0;

                        // average magnitude difference per lag; the lag with the smallest difference wins
                        for(int lag = maxLag; lag > minLag; --lag) {
                            float diffSum = 0.0F;

                            for(int n = 0; n < total - lag; ++n) {
                                int diff = joined[n] - joined[n + lag];
                                if (diff < 0) {
                                    diff = -diff;
                                }

                                diffSum += (float)diff;
                            }

                            diffSum /= (float)(total - lag);
                            // Lags run largest first and ties keep the earlier one, so equal
                            // differences favour the lower frequency.
                            if (diffSum < bestDiff || bestDiff < 0.0F) {
                                bestLag = lag;
                                bestDiff = diffSum;
                            }
                        }

                        // e.g. 44100 Hz with bestLag 126 gives 350, above 300, so highRate is
                        // chosen; bestLag stays 0 only if no lag was tried.
                        int frequency = bestLag > 0 ? pending.owner.sampleRate / bestLag : 0;
                        int pitch = pending.owner.config.lowRate;
                        if (frequency > 300) {
                            pitch = pending.owner.config.highRate;
                        }

                        // soundTouch.a is called only when the choice differs from currentRate,
                        // which starts at config.lowRate.
                        if (pending.currentRate != pitch) {
                            pending.currentRate = pitch;
                            pending.owner.soundTouch.a(pitch);
                        }

                        i nativeSamples = new i(joined.length);

                        for(int n = 0; n < joined.length; ++n) {
                            nativeSamples.a(n, joined[n]);
                        }

                        pending.owner.soundTouch.b(nativeSamples.b(), joined.length);
                        // The joined half second is recorded here, and buffered keeps the current
                        // block from being recorded twice.
                        pending.owner.addOutput(joined, joined.length);
                        nativeSamples.a();
                        buffered = true;
                    }
                }

                if (!buffered) {
                    // Direct path: the block is recorded in outputs, then copied into a fresh i
                    // wrapper and passed to soundTouch as in the joined case.
                    this.addOutput(samples, length);
                    i nativeInput = new i(length);

                    for(int n = 0; n < length; ++n) {
                        nativeInput.a(n, samples[n]);
                    }

                    this.soundTouch.b(nativeInput.b(), length);
                    nativeInput.a();
                }
            }

            while(true) {
                // Reserving a whole blockSize keeps the copy into workBuf within bufferCapacity as
                // long as count does not exceed blockSize; a full buffer also sets finished.
                if (this.outCount + this.blockSize > this.bufferCapacity) {
                    this.finished = true;
                    break;
                }

                i received = new i(this.blockSize);
                int count = (int)this.soundTouch.a(received.b(), this.blockSize);
                // With useResampler the samples pass through the resampler as floats near ±1 and
                // are clamped back, e.g. 1.1 becomes 36043 and is stored as 32767.
                if (count > 0 && this.useResampler) {
                    FloatArray floats = new FloatArray(count);

                    for(int n = 0; n < count; ++n) {
                        this.tempBuf[n] = received.a(n);
                        float value = this.tempBuf[n] / 32767.0F;
                        JSoundTouchJNI.FloatArray_setitem(floats.a, floats, n, value);
                    }

                    d.a(this.resampler, floats.b(), floats.b(), count);

                    for(int n = 0; n < count; ++n) {
                        long value;
                        if ((value = (long)(JSoundTouchJNI.FloatArray_getitem(floats.a, floats, n) * 32767.0F)) < -32768L) {
                            this.tempBuf[n] = -32768;
                        } else if (value > 32767L) {
                            this.tempBuf[n] = 32767;
                        } else {
                            this.tempBuf[n] = (short) value;
                        }

                        // Tracks the largest positive value, not the largest magnitude, so a
                        // negative peak does not count.
                        if (this.tempBuf[n] > this.maxSample) {
                            this.maxSample = this.tempBuf[n];
                        }
                    }

                    floats.a();
                } else {
                    for(int n = 0; n < count; ++n) {
                        this.tempBuf[n] = received.a(n);
                        if (this.tempBuf[n] > this.maxSample) {
                            this.maxSample = this.tempBuf[n];
                        }
                    }
                }

                received.a();
                // A count of zero means nothing more is ready for this call.
                if (count == 0) {
                    break;
                }

                short[] chunk = new short[count];
                System.arraycopy(this.tempBuf, 0, chunk, 0, chunk.length);
                // FirFilter returns the block unchanged unless its static flag is set.
                chunk = FirFilter.applyFilter(chunk);

                // Output is appended from outCount, which starts at 0, so it overwrites any
                // pre-speech copy at the start of workBuf.
                System.arraycopy(chunk, 0, this.workBuf, this.outCount, count);
                this.outCount += count;
            }

            boolean isFinished = this.finished;
            // Windows are measured only once workBuf holds all of them, resuming from lastIndex.
            if (this.lastIndex < this.frameCount) {
                int frameEnd = this.outCount / this.windowSize;

                for(int frame = this.lastIndex; frame < frameEnd; ++frame) {
                    int position = frame * this.windowSize;
                    if (this.pitchCurve[frame] == -1) {
                        int[] bins = new int[this.histBins];

                        int bin;
                        for(bin = 0; bin < this.histBins; ++bin) {
                            bins[bin] = 0;
                        }

                        int topBin = 0;

                        for(int n = 0; n < this.windowSize; ++n) {
                            int magnitude = Math.abs(this.workBuf[position]);
                            // A louder noise floor shrinks magnitudes before binning: avgLevel
                            // 1000 gives 0.65, and 2000 or more gives the 0.3 floor.
                            float scale = 1.0F - (float)this.avgLevel * 3.5E-4F;
                            if (scale < 0.3F) {
                                scale = 0.3F;
                            }

                            // With binWidth 1024, magnitude 20000 at scale 0.65 lands in bin 12;
                            // anything past the top goes in the last bin.
                            bin = (int)(scale * (float)magnitude / (float)this.binWidth);
                            if (bin >= this.histBins) {
                                bin = this.histBins - 1;
                            }

                            ++bins[bin];
                            ++position;
                        }

                        // topBin is the highest bin holding more than 2% of the window, over 88
                        // samples for 4410, and stays 0 if none does.
                        for(bin = 0; bin < this.histBins; ++bin) {
                            if (bins[bin] > this.windowSize / 50) {
                                topBin = bin;
                            }
                        }

                        this.pitchCurve[frame] = topBin * this.binWidth;

                        this.lastIndex = frame + 1;
                    }
                }
            }
        }

    }

    /**
     * Stores the first length samples in outputs, copying only when length differs from the array
     * size; otherwise the caller's array itself is kept, so later changes to it show up in
     * outputs.
     */
    public final void addOutput(short[] samples, int length) {
        if (samples.length != length) {
            short[] trimmed = new short[length];
            System.arraycopy(samples, 0, trimmed, 0, length);
            samples = trimmed;
        }

        this.outputs.add(samples);
    }

    private void initOutputList() {
        this.outputs = new ArrayList<short[]>(150);
    }

    /**
     * Copies up to maxCount playback samples into out, reading workBuf from index position, and
     * returns how many it wrote. Each sample is read with optional delay and echo, normalized so
     * maxSample maps to 25000, then scaled by the peak gain.
     */
    public final int fillOutput(short[] out, int position, int maxCount) {
        int available = this.outCount;
        double zoomLevel = TalkingFriendsApplication.getMainProxy().getZoomLevel();
        // Trim in output samples: trimSamples 4410 at zoom level 1.0 and rateScale 1.15 gives
        // 3834.
        int trim = (int)((double)this.trimSamples / (zoomLevel * this.rateScale));
        if (trim > 0) {
            available -= trim;
            // A trim larger than the output means nothing is written.
            if (available < 0) {
                return 0;
            }
        }

        // position is not subtracted, so reads beyond available come back as 0 from sampleAt.
        int total = this.delayOffset + available + this.echoOffset;
        if (total <= 0) {
            maxCount = 0;
        } else {
            if (total <= maxCount) {
                maxCount = total;
            }

            float gain = 1.0F;
            if (VoiceProcessor.inputPeak > 0.0F && VoiceProcessor.outputPeak > 0.0F) {
                // e.g. inputPeak 0.5 and outputPeak 0.75 give 0.5.
                gain = VoiceProcessor.inputPeak / VoiceProcessor.outputPeak * 0.75F;
            }

            for(int n = 0; n < maxCount; ++n) {
                int sample = this.sampleAt(position, 0, available);
                // The delayed read replaces the plain one only once position is past the available
                // output.
                if (this.delayOffset > 0 && available < position) {
                    sample = this.sampleAt(position, this.delayOffset, available);
                }

                if (this.echoOffset > 0) {
                    int echo = (int)((double)this.sampleAt(position, this.echoOffset, available) * 0.3D);
                    float dry = (float)sample * 3.0517578E-5F;
                    float wet = (float)echo * 3.0517578E-5F;
                    // 3.0517578E-5 is 1/32768, so dry and wet are near ±1; they are mixed as dry +
                    // wet - dry * wet and clamped before scaling back.
                    float mixed = dry + wet - dry * wet;
                    if (mixed > 1.0F) {
                        mixed = 1.0F;
                    }

                    if (mixed < -1.0F) {
                        mixed = -1.0F;
                    }

                    sample = (int)(mixed * 32768.0F);
                }

                if (this.maxSample != 0) {
                    // e.g. maxSample 12500 and sample 10000 give 0.8, written as 20000 before
                    // gain.
                    float normalized = (float)sample / (float)this.maxSample;
                    if (normalized > 1.0F) {
                        normalized = 1.0F;
                    }

                    if (normalized < -1.0F) {
                        normalized = -1.0F;
                    }

                    sample = (int)(normalized * 25000.0F);
                }

                out[n] = (short)((int)((float)sample * gain));
                ++position;
            }
        }

        return maxCount;
    }

    /**
     * Returns workBuf at position - offset when that index lies from 0 to limit inclusive, and 0
     * otherwise, so offsets before the start read as silence.
     */
    private int sampleAt(int position, int offset, int limit) {
        return position - offset >= 0 && position - offset <= limit ? this.workBuf[position - offset] : 0;
    }

    public interface SampleFilter {
    }

    public interface PitchListener {
    }
}
