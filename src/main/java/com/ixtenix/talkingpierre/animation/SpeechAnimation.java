/*
 * Turns the voice player's latest output into a talking clip: reset cuts the recording at a quiet
 * point, loops it with a cached tail, and adds one talk frame per tenth of a second taken from the
 * pitch curve. release blocks until onStart or onCancel notifies. Cut-off rests of clips go into a
 * static cache shared by all instances, and sometimes a lip-sync track is made for TomEnter.
 */
package com.ixtenix.talkingpierre.animation;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.audio.AudioPipeline;
import com.ixtenix.engine.audio.BufferSound;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.engine.b.VoiceProcessor;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.speech.AnimationHost;
import com.ixtenix.talkingpierre.tom.LipSync;
import com.ixtenix.talkingpierre.tom.TomEnter;
import com.ixtenix.talkingpierre.tom.TomTalk;
import com.ixtenix.util.WeightedRandomPicker;

import java.util.LinkedList;

import org.springframework.util.Assert;

public final class SpeechAnimation extends AnimatingThread implements AnimationHost {

	private static final int SAMPLE_RATE = TalkingFriendsApplication.getSampleRate();

	private final com.ixtenix.talkingfriends.speech.SpeechAnimation speechAnimation;

	/**
	 * At a sample rate of 22050 this is about 100 samples, the shortest quiet run worth cutting
	 * at.
	 */
	private static final double MIN_RUN = SAMPLE_RATE * 0.004524887;
	
	private static final double WINDOW = .02 * SAMPLE_RATE;

	private static final double MODULATION_RATE = 1256.6370614359173 / SAMPLE_RATE;
	
	private static int MAX_CACHED = 3;
	
	// tails appended after the spoken samples
	private static LinkedList<short[]> cache = new LinkedList<short[]>();
	
	static {
		// The cache starts with one laughter clip, and loopSamples never lets it shrink below one
		// entry, so picking from it can't fail.
		cache.add(Engine.getInstance().soundManager.getSound("pierre_laughter3short").samples);
	}
	
	private short[] samples;

	private BufferSound speechData;

	private boolean trimmed = false;

	private LipSync lipSyncTrack;

	private int requestedFrame;
	
	public SpeechAnimation(com.ixtenix.talkingfriends.speech.SpeechAnimation speechAnimation) {
		Assert.notNull(speechAnimation, "speechAnimation must not be null");
		this.speechAnimation = speechAnimation;
		setFrameDelay(40);
	}

	@Override
	public final void reset() {
		final Engine engine = Engine.getInstance();
		trimmed = false;
		engine.audioPipeline.player.getPitchCurve();
		
		AudioPipeline pipeline = engine.audioPipeline;
		
		// Copies out what the voice player has produced, trimmed to the length it actually filled.
		short[] dest = new short[pipeline.player.outCount];
		int len = pipeline.player.fillOutput(dest, 0, dest.length);
		if(len < dest.length) {
			short[] tmp = new short[len];
			System.arraycopy(dest, 0, tmp, 0, tmp.length);
			dest = tmp;
		}
		
		samples = dest;

		VoiceProcessor processor = engine.audioPipeline.player;
		int n = 0;
		for (short[] ds : processor.outputs) {
			n += ds.length;
		}
		// wholeSample joins every output buffer of the processor and is only used for the lip-sync
		// track.
		short[] wholeSample = new short[n];
		n = 0;
		for (short[] ds : processor.outputs) {
			System.arraycopy(ds, 0, wholeSample, n, ds.length);
			n += ds.length;
		}

		short[] buffer = new short[samples.length];
		System.arraycopy(samples, 0, buffer, 0, buffer.length);
		
		// Clips under half a second are looped whole, with no cut.
		if(buffer.length < SAMPLE_RATE / 2) {
			buffer = loopSamples(buffer, buffer.length);
		} else {

			double avg = 0;
			// Averages the magnitude over the middle half only; for 8000 samples that is indices
			// 2000 to 5999, divided by 4000.
			int count = buffer.length - buffer.length / 4;
			for (int i = buffer.length / 4; i < count; ++i) {
				avg += Math.abs(buffer[i]);
			}
			avg /= count - buffer.length / 4;

			boolean speech = false;
			boolean lastWasSpeech = false;
			
			int bestSpeechStart = 0;
			int bestSpeechEnd = 0;
			
			int runStart = 0;
			int runLength = 0;
			
			// find the longest quiet run between loud parts
			for (int i = 0; i < buffer.length; ++i) {
				// A quiet run counts only after speech has begun, must exceed MIN_RUN, and needs
				// half a second of audio before its start and after its end; the longest such run
				// wins.
				final int level = Math.abs(buffer[i]);
				if (level < avg) {
					if(lastWasSpeech) {
						runStart = i;
						runLength = 0;
					}
					runLength++;
					
					lastWasSpeech = false;
				} else if (level >= avg) {
					if(!speech) {
						speech = true;
						lastWasSpeech = true;
						continue;
					} else {
						if(!lastWasSpeech) {
							if(runLength > MIN_RUN) {
								if(runLength > bestSpeechEnd - bestSpeechStart) {
									if(runStart - SAMPLE_RATE / 2 >= 0 && SAMPLE_RATE / 2 + i < buffer.length) {
										bestSpeechEnd = i;
										bestSpeechStart = runStart;
									}
								}
							}
							runLength = 0;
						}
						lastWasSpeech = true;
					}
				}
				// The buffer becomes a magnitude envelope as it is scanned, and the window sums
				// below rely on that.
				buffer[i] = (short) level;
			}

			if(bestSpeechStart == bestSpeechEnd) {
				buffer = loopSamples(samples, samples.length);
			} else {
				long total = 0;
				// Sums a WINDOW-wide slice (0.02 s) centred on the run's start as the reference
				// level.
				int s = bestSpeechStart - (int) WINDOW / 2;
				int e = s + (int) WINDOW;
				if(s < 0) s = 0;
				if(e >= buffer.length) s = buffer.length - 1;
				for(int i = s; i < e; ++i) {
					total += buffer[i];
				}
				
				// slide the window over the quiet run
				long avgSlice = total;
				// The window slides one sample per step; the cut moves to the last step whose
				// window sum falls below the reference, or stays at the run start if none does.
				for(int i = bestSpeechStart; i < bestSpeechEnd; ++i) {
					if(avgSlice < total) {
						bestSpeechStart = i;
					}
					avgSlice -= buffer[s++];
					avgSlice += buffer[++e];
				}
				trimmed = true;
				// Keeps the audio before the cut; loopSamples caches what follows as a future
				// tail.
				buffer = loopSamples(samples, bestSpeechStart);
			}
		}
		speechData = new BufferSound(buffer);
		
		addAnimation(speechAnimation.getTalkAnimation());
		
		engine.audioPipeline.player.reset();
		engine.audioPipeline.player.process(buffer, buffer.length, true);

		int[] pitch = engine.audioPipeline.player.getPitchCurve();

		int count = buffer.length;
		
		// Lip sync needs a recording longer than SAMPLE_RATE and shorter than five times that,
		// which was cut, and is skipped when randomInt(4) returns 0.
		if(wholeSample.length > SAMPLE_RATE && wholeSample.length < SAMPLE_RATE * 5 && trimmed) {
			if(WeightedRandomPicker.randomInt(4) != 0) {
				lipSyncTrack = new LipSync(new TomTalk(), wholeSample);
			}
		}

		// One talk frame per sampleRate/10 samples, so 44100 samples at 22050 give 20 frames;
		// pitch indexes past the curve's end reuse its last value.
		for (int i = 0; i < count / (TalkingFriendsApplication.sampleRate / 10); i++) {
			addTalk(pitch == null ? pipeline
					.getLevel(pipeline.player.getPitch(i))
					: pipeline.getLevel(pitch[i < pitch.length ? i
							: (pitch.length - 1)]));
		}
		engine.audioPipeline.player.reset();
		
		if (frames.size() > 0) {
			// The first frame carries the sound, so audio starts with the animation.
			frameAt(0).soundPlayer = speechData;
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Builds the clip, then wakes the thread blocked in release.
		reset();
		synchronized (this) {
			notify();
		}
		Engine.getInstance().recorder.resumeRecording();
	}
	
	@Override
	public final void onPlay() {
		super.onPlay();
		if(lipSyncTrack != null) {
			new TomEnter(lipSyncTrack).release();
		}
	}

	
	@Override
	public final void onEnd() {
		super.onEnd();
	}

	@Override
	public final void onCancel() {
		super.onCancel();
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Takes the first end samples, repeats them, appends a random cached tail and applies a gain
	 * that swings between 0.4 and 1.0.
	 */
	private static short[] loopSamples(short[] input, final int end) {
		short[] source = new short[end];
		System.arraycopy(input, 0, source, 0, source.length);

		// the cut-off rest of the input becomes a possible tail
		if(end >= 0 && end < input.length) {
			short[] head = new short[input.length - end];
			System.arraycopy(input, source.length, head, 0, head.length);
			// At most MAX_CACHED tails are kept; the oldest is dropped first.
			if(cache.size() >= MAX_CACHED) {
				cache.removeFirst();
			}
			cache.addLast(head);
		}
		int multiplier;
		if (source.length < SAMPLE_RATE) {
			multiplier = 1 + WeightedRandomPicker.randomInt(3);
		} else if(source.length < SAMPLE_RATE * 2) {
			multiplier = 1 + WeightedRandomPicker.randomInt(2);
		} else {
			multiplier = 1;
		}
		int random = WeightedRandomPicker.randomInt(cache.size());
		short[] chunk = cache.get(random);
		// With 10000 source samples, multiplier 2 and a 3000-sample tail, target is 23000 long and
		// the tail starts at 20000.
		short[] target = new short[source.length * multiplier + chunk.length];
		for (int i = 0; i < multiplier; ++i) {
			System.arraycopy(source, 0, target, source.length * i, source.length);
		}
		System.arraycopy(chunk, 0, target, target.length - chunk.length, chunk.length);
		
		for(int i = 0; i < target.length; ++i) {
			double period = MODULATION_RATE * i;
			double mod = 0.7 + .3 * Math.sin(period);
			target[i] *= mod;
		}	

		return target;
	}

	@Override
	public final synchronized void release() {
		// This monitor is held from super.release until wait, so a notify from another thread
		// can't arrive first and be lost.
		super.release();
		try {
			wait();
		} catch (InterruptedException e) {
			// stop waiting
		}
	}

	@Override
	public final Sound getClip() {
		return speechData;
	}

	@Override
	public final int getFrame() {
		return requestedFrame;
	}

	@Override
	public final void setFrame(int frame) {
		super.setFrame(frame);
		this.requestedFrame = frame;
	}
}
