/*
 * Robolectric tests of the engine's Recorder, driven through the running game. Tapping REC toggles
 * recording and a countdown tray, a reduced frame limit stops recording on its own, and a finished
 * recording is converted into three files whose contents are checked with jcodec. Each test
 * launches through GameHost and waits for the splash view to leave before touching any button.
 * encode sets the session flags and runs AviConverter; the static helpers read file headers, PCM
 * peaks and MP3 length.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.view.View;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.share.avi.AviConverter;
import com.ixtenix.share.avi.AviData;
import com.ixtenix.share.avi.ConversionListener;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class RecorderTest {

	private final GameHost host = new GameHost();

	/** REC starts recording, the tray counts down the seconds left, a second tap stops and opens the share menu. */
	@Test
	public void recTogglesRecordingAndTheCounterCounts() throws Exception {
		Main main = host.launch();
		host.runUntil(10000, () -> main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE);
		Recorder recorder = Engine.getInstance().recorder;
		View rec = main.findViewById(R.id.recorderButton);
		View tray = main.findViewById(R.id.recorderCounterView);
		TextView count = (TextView) main.findViewById(R.id.recorderCounterText);
		host.tap(rec, 50);
		// Waits until recording runs, the tray shows, and the counter has text, so first can be
		// parsed as a number.
		host.runUntil(6000, () -> recorder.recording && tray.getVisibility() == View.VISIBLE
				&& count.getText().length() > 0);
		String first = count.getText().toString();
		host.run(1500);
		assertTrue(recorder.recording);
		// After 1.5 s the shown seconds must be strictly fewer than the first reading.
		assertTrue(Integer.parseInt(count.getText().toString()) < Integer.parseInt(first));
		host.tap(rec, 50);
		// Stopping is confirmed by the main dialog being loaded.
		host.runUntil(3000, () -> !recorder.recording && main.getMainDialog().loaded);
		assertEquals(View.GONE, tray.getVisibility());
		assertTrue(recorder.finishing);
		// 1.5 s of frames at 100 ms each is 15 frames, so at least 15 were captured between the
		// two taps.
		assertTrue(recorder.currentFrame >= 15);
	}

	/** The limit is 45 s (450 frames of 100 ms); when the frames run out, the recording stops by itself. */
	@Test
	public void recordingStopsItselfWhenItsTimeRunsOut() throws Exception {
		Main main = host.launch();
		host.runUntil(10000, () -> main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE);
		Recorder recorder = Engine.getInstance().recorder;
		assertEquals(450, recorder.maxFrames);
		// Set before the tap, so the recording starts with a limit of 20 frames, that is 2 s.
		recorder.maxFrames = 20;
		host.tap(main.findViewById(R.id.recorderButton), 50);
		host.runUntil(3000, () -> recorder.recording);
		long start = System.currentTimeMillis();
		host.runUntil(5000, () -> !recorder.recording);
		// Timing starts only once recording is seen, so the check allows 1.5 s rather than the
		// full 2 s.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		host.runUntil(3000, () -> main.getMainDialog().loaded);
		// The frame count may run up to 5 past the limit of 20 before the stop is observed.
		assertTrue(recorder.currentFrame >= 20 && recorder.currentFrame <= 25);
	}

	/**
	 * Encode: the recording's frames and sound go into an MP4 (H.264, the screen size, 10 fps, the
	 * recording's sound rate), a 3GP for MMS (176x144 with the picture padded in, 8 kHz sound) and the
	 * ringtone's MP3 (44.1 kHz); the video forms with rising progress.
	 */
	@Test
	public void encodesTheRecordingInTheThreeForms() throws Exception {
		host.launch();
		host.runUntil(10000, () -> host.main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE);
		// Tapping the blender button before recording gives the capture game activity; the sound
		// check below needs a loud sample.
		host.tap(host.main.findViewById(R.id.blenderButton), 50);
		host.record(2000);
		Recorder recorder = Engine.getInstance().recorder;
		// Read once; all three encodings come from this same recording.
		int frames = recorder.totalFrames;

		File mp4 = encode(recorder, false, false);
		// An MP4 starts with a 4-byte box size followed by the box type, so bytes 4 to 7 read
		// "ftyp".
		assertEquals("ftyp", header(mp4, 4, 4));
		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
		DemuxerTrackMeta video = demuxer.getVideoTracks().get(0).getMeta();
		assertEquals(frames, video.getTotalFrames());
		// At 10 fps, 20 frames, for example, must last 2.0 s, within 0.05 s.
		assertEquals(frames / 10.0, video.getTotalDuration(), 0.05);
		// screenSize is compared as a "WIDTHxHEIGHT" string built from the track's size.
		assertEquals(TalkingFriendsApplication.screenSize,
				video.getVideoCodecMeta().getSize().getWidth() + "x" + video.getVideoCodecMeta().getSize().getHeight());
		DemuxerTrack sound = demuxer.getAudioTracks().get(0);
		assertEquals(TalkingFriendsApplication.getBufferSize(), sound.getMeta().getAudioCodecMeta().getSampleRate());
		assertEquals(frames / 10.0, sound.getMeta().getTotalDuration(), 0.05);
		assertTrue("the game's sound is in the video", loudest(sound.nextFrame().getData()) > 1000);
		// The picture is the game's frame (a coloured placeholder), not an empty one.
		Picture picture = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getNativeFrame();
		byte[] luma = picture.getPlaneData(0);
		// Plane samples are signed bytes; requiring more than -100 at the middle of the plane
		// rules out a frame near minimum luma.
		assertTrue(luma[luma.length / 2] > -100);

		File gp = encode(recorder, true, false);
		// In a 3GP file the major brand follows the "ftyp" type, at bytes 8 to 11.
		assertEquals("3gp4", header(gp, 8, 4));
		DemuxerTrackMeta small = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(gp)).getVideoTracks().get(0).getMeta();
		// 176x144 is the fixed MMS frame size; the picture is padded into it.
		assertEquals(176, small.getVideoCodecMeta().getSize().getWidth());
		assertEquals(144, small.getVideoCodecMeta().getSize().getHeight());
		assertEquals(8000, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(gp)).getAudioTracks().get(0)
				.getMeta().getAudioCodecMeta().getSampleRate());

		File mp3 = encode(recorder, false, true);
		// The sound-only run writes to the application's fixed MP3 path rather than a new file.
		assertEquals(TalkingFriendsApplication.getMp3File(), mp3);
		// The sound runs on to the last frame mixed, a few frames after the last picture.
		assertEquals(frames / 10.0, mp3Seconds(mp3), 0.6);
	}

	/** How long an MP3 file (frame sync 0xFFE, 44.1 kHz mono) plays, decoded frame by frame. */
	public static double mp3Seconds(File mp3) throws Exception {
		byte[] bytes = java.nio.file.Files.readAllBytes(mp3.toPath());
		// The first 11 bits must all be set, which is the MPEG audio frame sync, so the file
		// starts directly with a frame.
		assertTrue((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0);
		MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(NIOUtils.readableChannel(mp3));
		Mp3Decoder decoder = new Mp3Decoder();
		long samples = 0;
		for (Packet packet; (packet = demuxer.nextFrame()) != null;) {
			// One MP3 frame decodes to at most 1152 16-bit samples, hence a 2304-byte buffer;
			// remaining bytes divided by 2 is the sample count.
			samples += decoder.decodeFrame(packet.getData(), ByteBuffer.allocate(1152 * 2)).getData().remaining() / 2;
		}
		// Treats the audio as mono at 44.1 kHz, so 88200 samples give 2.0 s.
		return samples / 44100.0;
	}

	/** Runs one conversion as the share menu does and returns its output file. */
	private File encode(Recorder recorder, boolean mms, boolean sound) throws Exception {
		// imageMode selects the 176x144 MMS file, soundOnly the MP3, and neither the full MP4.
		recorder.session.imageMode = mms;
		recorder.session.soundOnly = sound;
		recorder.session.useFileCache = true;
		// Single-element arrays let the anonymous listener pass results back to this method.
		final AviData[] done = new AviData[1];
		// progress[0] holds the last reported value and progress[1] counts the calls.
		final double[] progress = { 0, 0 };
		assertTrue(recorder.session.start());
		AviConverter.start(new ConversionListener() {
			@Override
			public void onProgress(double p) {
				// Each value must exceed the previous one, so progress rises strictly and its
				// first report is above 0.
				assertTrue(p > progress[0]);
				progress[0] = p;
				progress[1]++;
			}

			@Override
			public void onFinished(AviData data) {
				done[0] = data;
			}
		});
		// Waits up to 60 s for onFinished; done[0].file is used right after.
		host.runUntil(60000, () -> done[0] != null);
		// The sound alone is written too fast for a progress step to show.
		assertTrue(sound || progress[1] > 0);
		File file = new File(done[0].file);
		assertTrue(file.length() > 0);
		return file;
	}

	private static String header(File file, int at, int length) throws Exception {
		byte[] head = new byte[at + length];
		try (FileInputStream in = new FileInputStream(file)) {
			// A single read must fill the whole prefix, for example 8 bytes for header(mp4, 4, 4).
			assertEquals(head.length, in.read(head));
		}
		return new String(head, at, length, "US-ASCII");
	}

	private static int loudest(ByteBuffer pcm) {
		int max = 0;
		// Samples are signed 16-bit little-endian. A short widened to int makes Math.abs(-32768)
		// give 32768 without overflow.
		pcm.order(ByteOrder.LITTLE_ENDIAN);
		while (pcm.remaining() >= 2) {
			max = Math.max(max, Math.abs(pcm.getShort()));
		}
		return max;
	}
}
