/*
 * Feeds synthetic voiced audio into the microphone through HostAudio and checks the game's voice
 * jobs. These are listening, talking back at a raised pitch with mouth frames that follow
 * loudness, the guest entering to repeat the clip with lip sync, and the messages for a microphone
 * or recorder that cannot start. seedPicks sets the game's random picker before speech, so each
 * test knows which branch will play. pitch and mouthFollowsLevel analyse the buffer HostAudio
 * received, which written finds by matching an animation's Sound on sample count. current reads
 * the engine handler's animation by reflection, and isIdle tests it for the idle loop.
 */
package com.ixtenix.talkingpierre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationThread;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.speech.RepeatingAnimation;
import com.ixtenix.talkingfriends.speech.SpeechAnimationController;
import com.ixtenix.talkingpierre.animation.SpeechAnimation;
import com.ixtenix.talkingpierre.tom.LipSync;
import com.ixtenix.talkingpierre.tom.TomEnter;
import com.ixtenix.talkingpierre.tom.TomLeave;
import com.ixtenix.util.WeightedRandomPicker;

/** The voice jobs of the running game: talk back, the guest's lip sync, a failing microphone or recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class VoiceJobsTest {

	// Sample rate that all generated and analysed audio assumes; 0.1 s is RATE/10 = 1600 samples.
	static final int RATE = 16000;
	static final double F0 = 140;

	/**
	 * Seeds the game's random picks, which only the voice draws while nobody touches the screen:
	 * the next three (repeats, tail, guest) satisfy wanted, given {repeats, tail, guest, tails},
	 * whether 2 or 3 tails are cached.
	 */
	public static void seedPicks(Predicate<int[]> wanted) throws ReflectiveOperationException {
		Field field = WeightedRandomPicker.class.getDeclaredField("random");
		field.setAccessible(true);
		// Tries seeds from 0 upwards until one satisfies wanted for both tail counts; there is no
		// upper bound.
		for (long seed = 0;; seed++) {
			boolean all = true;
			for (int tails = 2; tails <= 3; tails++) {
				// A fresh Random for each case replays the draws that the picker's random gives
				// after setSeed(seed), with bounds 3, tails and 4 in that order.
				Random r = new Random(seed);
				all &= wanted.test(new int[] { r.nextInt(3), r.nextInt(tails), r.nextInt(4), tails });
			}
			if (all) {
				((Random) field.get(null)).setSeed(seed);
				return;
			}
		}
	}

	/** A microphone that does not start: every AudioRecord stays uninitialised. */
	@Implements(AudioRecord.class)
	public static class DeadMicrophone {
		@Implementation
		protected int native_setup(Object record, Object attributes, int[] rate, int channels, int index, int format,
				int size, int[] session, Parcel source, long handle, int history, int flags) {
			// Returning ERROR from the native setup leaves every AudioRecord uninitialised.
			return AudioRecord.ERROR;
		}
	}

	/** A voiced sound: harmonics of F0 at the given loudness. */
	static short[] voice(double seconds, int loudness) {
		short[] s = new short[(int) (seconds * RATE)];
		for (int i = 0; i < s.length; i++) {
			double t = (double) i / RATE;
			double v = 0;
			for (int h = 1; h <= 4; h++) {
				// The sum of harmonics 1 to 4 at amplitude 1/h peaks at about 1.5, so loudness
				// 9000 gives samples near 13800, which fits in a short.
				v += Math.sin(2 * Math.PI * F0 * h * t) / h;
			}
			s[i] = (short) (loudness * v);
		}
		return s;
	}

	/** Two words with a pause between them; the first starts softly. */
	static void speak() {
		HostAudio.say(voice(0.4, 2500));
		HostAudio.say(voice(0.6, 9000));
		// 0.2 s of zero samples is the pause between the two words.
		HostAudio.say(new short[RATE / 5]);
		HostAudio.say(voice(0.7, 9000));
	}

	/** Fundamental frequency by autocorrelation: the first lag near the best one. */
	public static double pitch(short[] s, int from, int length) {
		// Lags from 26 to 266 samples cover about 600 Hz down to 60 Hz; a 140 Hz voice has a
		// period of about 114 samples.
		int min = RATE / 600, max = RATE / 60;
		double[] r = new double[max + 1];
		double best = 0;
		for (int lag = min; lag <= max; lag++) {
			double sum = 0, e = 0;
			for (int i = from; i < from + length; i++) {
				// Reads up to from+length+max, so the array must be that long. The callers' from
				// 1600 and length 4000 need 5866 samples.
				sum += (double) s[i] * s[i + lag];
				e += (double) s[i + lag] * s[i + lag];
			}
			// Normalised by the energy at that lag; the +1 keeps a silent window from dividing by
			// zero.
			r[lag] = sum / Math.sqrt(e + 1);
			best = Math.max(best, r[lag]);
		}
		for (int lag = min + 1; lag < max; lag++) {
			// Takes the first local peak within 90% of the best, so the true period wins over its
			// multiples. For a 140 Hz tone, lag 114 gives 16000/114 ≈ 140.4 Hz.
			if (r[lag] > 0.9 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
				return (double) RATE / lag;
			}
		}
		// Returns 0 when no lag qualifies, as for an all-zero window, where every score stays 0.
		return 0;
	}

	/** The animation the engine's handler shows now. */
	static AnimationThread current() {
		try {
			// currentAnimation is a private field of the handler's class, so it is read by
			// reflection.
			Field f = Engine.getInstance().messageLooper.handler.getClass().getDeclaredField("currentAnimation");
			f.setAccessible(true);
			return (AnimationThread) f.get(Engine.getInstance().messageLooper.handler);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static short[] written(Sound clip) {
		synchronized (HostAudio.written) {
			for (short[] w : HostAudio.written) {
				// Matches on length alone: it returns the first non-empty buffer as long as the
				// clip's sample count, and returns null for a null clip.
				if (clip != null && w.length == clip.sampleCount && w.length > 0) {
					return w;
				}
			}
		}
		return null;
	}

	static int[] mouthFrames(AnimatingThread animation) {
		int[] f = new int[animation.frames.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = animation.frames.get(i).frameIndex;
		}
		return f;
	}

	/** Mean mouth frame where the clip is loud minus where it is soft (peaks per 0.1 s). */
	static double mouthFollowsLevel(int[] mouth, short[] clip, double speed) {
		double loud = 0, soft = 0;
		int nl = 0, ns = 0;
		for (int n = 0; n < mouth.length; n++) {
			// Mouth frame n reads the 0.1 s window at n*speed; with speed 1.15, frame 10 reads
			// window 11.
			int w = (int) (n * speed);
			if ((w + 1) * RATE / 10 > clip.length) {
				break;
			}
			int peak = 0;
			for (int i = w * RATE / 10; i < (w + 1) * RATE / 10; i++) {
				peak = Math.max(peak, Math.abs(clip[i]));
			}
			// Windows with a peak between 8000 and 15000 count as neither loud nor soft.
			if (peak > 15000) {
				loud += mouth[n];
				nl++;
			} else if (peak < 8000) {
				soft += mouth[n];
				ns++;
			}
		}
		assertTrue("loud and soft windows: " + nl + " " + ns, nl > 0 && ns > 0);
		// Positive when frames in loud windows have higher frame indexes on average than frames in
		// soft windows.
		return loud / nl - soft / ns;
	}

	GameHost host = new GameHost();

	void launchToIdle() throws Exception {
		host.launch();
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		host.runUntil(5000, () -> isIdle());
		// The microphone drops what its buffer held when listening starts.
		host.run(800);
	}

	static boolean isIdle() {
		// Idle means a subclass of RepeatingAnimation is showing, not RepeatingAnimation itself.
		return current() instanceof RepeatingAnimation && current().getClass() != RepeatingAnimation.class;
	}

	@Test
	public void speechMakesTheCharacterListenAndRepeatItInAHigherVoice() throws Exception {
		launchToIdle();
		// A guest draw of 0 gives talk-back alone; the guest test below takes any other value and
		// gets the guest.
		seedPicks(d -> d[2] == 0);
		speak();
		host.runUntil(3000, () -> current() instanceof SpeechAnimationController && !((AnimatingThread) current()).frames.isEmpty());
		assertTrue(((AnimatingThread) current()).frames.get(0).name.startsWith("animations/pierreListen/"));
		host.runUntil(4000, () -> current() instanceof SpeechAnimation);
		SpeechAnimation talk = (SpeechAnimation) current();
		// The microphone is held off while the clip plays: more speech now is not heard.
		HostAudio.say(voice(0.6, 9000));
		host.runUntil(2000, () -> written(talk.getClip()) != null);
		short[] clip = written(talk.getClip());
		boolean heard = false;
		while (current() == talk) {
			// speechStarted must stay false for as long as the clip is playing.
			heard |= Engine.getInstance().audioPipeline.player.speechStarted;
			host.run(20);
		}
		assertFalse(heard);
		double ratio = pitch(clip, RATE / 10, RATE / 4) / F0;
		// Six semitones up and 1.15 times as fast: 2^(6/12) × 1.15 ≈ 1.626, about 228 Hz from the
		// 140 Hz voice.
		assertEquals(Math.pow(2, 6 / 12.0) * 1.15, ratio, 0.15);
		// One mouth frame per whole 0.1 s of clip, by integer division.
		assertEquals(clip.length / (RATE / 10), talk.frames.size());
		// The mouth frames come from the clip run through the voice once more, 1.15 times as fast.
		assertTrue(mouthFollowsLevel(mouthFrames(talk), clip, 1.15) > 3);
		host.runUntil(3000, () -> isIdle());
	}

	@Test
	public void theGuestRepeatsTheClipWithLipSyncWhenChosen() throws Exception {
		launchToIdle();
		seedPicks(d -> d[2] != 0);
		speak();
		List<Class<?>> seen = new ArrayList<Class<?>>();
		LipSync[] lip = new LipSync[1];
		host.runUntil(12000, () -> {
			AnimationThread now = current();
			if (now != null && (seen.isEmpty() || seen.get(seen.size() - 1) != now.getClass())) {
				seen.add(now.getClass());
			}
			if (now instanceof LipSync) {
				lip[0] = (LipSync) now;
			}
			return seen.contains(TomLeave.class) && isIdle();
		});
		int talk = seen.indexOf(SpeechAnimation.class);
		// The guest's enter, lip sync and leave animations follow the talk-back directly.
		assertEquals(TomEnter.class, seen.get(talk + 1));
		assertEquals(LipSync.class, seen.get(talk + 2));
		assertEquals(TomLeave.class, seen.get(talk + 3));
		short[] clip = written(lip[0].frames.get(0).soundPlayer);
		// Eight semitones up and 1.15 times as fast: 2^(8/12) × 1.15 ≈ 1.826.
		assertEquals(Math.pow(2, 8 / 12.0) * 1.15, pitch(clip, RATE / 10, RATE / 4) / F0, 0.15);
		assertTrue(lip[0].frames.get(0).name.startsWith("animations/tomTalks/"));
		assertTrue(mouthFollowsLevel(mouthFrames(lip[0]), clip, 1) > 3);
	}

	@Test
	@Config(shadows = DeadMicrophone.class)
	public void aMicrophoneThatDoesNotStartAsksForARestart() throws Exception {
		Main main = host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(AppResources.String.audio_reboot),
				shadowOf(dialog).getMessage().toString());
		// The game closes 5 s later (the microphone's own start fails too, and says so again); the
		// test stops those timers to keep its JVM.
		java.util.Set<Thread> timers = new java.util.HashSet<Thread>();
		// Sweeps 100 times with 20 ms of running between sweeps. Each sweep interrupts any thread
		// whose stack shows an anonymous class of AudioRecorder.
		for (int i = 0; i < 100; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().matches("com\\.ixtenix\\.engine\\.audio\\.AudioRecorder\\$\\d+")) {
						t.interrupt();
						timers.add(t);
					}
				}
			}
			host.run(20);
		}
		// At least one such thread must have been found.
		assertTrue(timers.size() > 0);
	}

	@Test
	public void recordingThatCannotStartSaysSo() throws Exception {
		Main main = host.launch();
		// The video cache cannot be made: a file stands where its folder goes.
		for (File dir : new File[] { TalkingFriendsApplication.getAssetsDirectory(main), main.getDir("", Context.MODE_PRIVATE) }) {
			// A plain .videoCache file in each directory keeps a folder of that name from being
			// made there.
			dir.mkdirs();
			new File(dir, ".videoCache").createNewFile();
		}
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		host.tap(main.findViewById(R.id.recorderButton), 50);
		assertEquals(main.getString(AppResources.String.cantRecord), ShadowToast.getTextOfLatestToast());
		assertFalse(Engine.getInstance().recorder.recording);
	}
}
