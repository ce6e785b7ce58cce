// Stands for the project's native ffmpeg build (library ffmpeg001, reached through JNI). Pure-Java
// replacement doing the real work: main_ffmpeg parses the command line the Recorder passes (inputs with
// their -f/-r/-s/-pix_fmt/-ar options, output options -r/-s/-ar/-vf pad=..., the output path last) and
// writes the output file from the given inputs. Video frames come from addImage (the image2 input
// "img-%04d": raw rgb565 pictures of the input size, in native byte order; files of that pattern on disk
// are read as well), sound from the s16le file. The H.264 encoding and MP4/3GP muxing are handed to
// org.jcodec (the codecs ffmpeg was asked for, mpeg4/h263 with AAC/AMR, are not available in pure Java;
// the sound track is kept as 16-bit PCM). A sound-only output (the ringtone's .mp3) is encoded to MP3 by
// de.sciss.jump3r (a Java port of LAME) at the requested rate and bit rate (LAME's 128k when none is given).
// getFrameNumber counts the frames written (100 ms of sound count as one frame for sound-only output),
// setIsRunning(2) tells that no more images follow, quit aborts the run and deletes the partial output.
package com.ixtenix.ffmpeg;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.boxes.FileTypeBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class JFFMPEGJNI {

	/** Images handed over but not yet encoded, by index. */
	private static final TreeMap<Integer, byte[]> images = new TreeMap<Integer, byte[]>();
	private static final Object lock = images;
	/** At most this many images wait in memory; addImage blocks beyond it while an encode runs. */
	private static final int MAX_PENDING = 20;
	/** How long an encode waits for a further image once told that no more follow. */
	private static final long END_GRACE_MS = 1000;
	/** With no image for this long the image input counts as ended (as a missing img file ends it). */
	private static final long STALL_MS = 10000;

	private static volatile int isRunning;
	private static volatile boolean quitRequested;
	private static volatile boolean active;
	private static volatile int frameNumber;
	/** False while a conversion without an image input runs: images handed over then are dropped. */
	private static volatile boolean wantsImages = true;

	static final class Input {
		final Map<String, String> options;
		final String path;

		Input(Map<String, String> options, String path) {
			this.options = options;
			this.path = path;
		}

		boolean isImages() {
			return "image2".equals(options.get("-f")) || path.contains("%");
		}
	}

	private static final List<String> VALUE_OPTIONS = Arrays.asList("-f", "-r", "-s", "-pix_fmt", "-ar", "-ac",
			"-vcodec", "-acodec", "-b", "-b:a", "-b:v", "-ab", "-g", "-aspect", "-vf", "-strict", "-analyzeduration");

	/** Runs one conversion; returns 0 when the output was written, 1 otherwise. */
	public static final int main_ffmpeg(int argc, String[] argv) {
		List<Input> inputs = new ArrayList<Input>();
		Map<String, String> options = new HashMap<String, String>();
		String output = null;
		for (int n = 1; n < Math.min(argc, argv.length); n++) {
			String arg = argv[n];
			if ("-i".equals(arg) && n + 1 < argc) {
				inputs.add(new Input(options, argv[++n]));
				options = new HashMap<String, String>();
			} else if (VALUE_OPTIONS.contains(arg) && n + 1 < argc) {
				options.put(arg, argv[++n]);
			} else if (!arg.startsWith("-")) {
				output = arg;
			}
		}
		if (output == null || inputs.isEmpty()) {
			return 1;
		}
		Input video = null;
		Input sound = null;
		for (Input input : inputs) {
			if (input.isImages()) {
				video = input;
			} else {
				sound = input;
			}
		}

		File out = new File(output);
		synchronized (lock) {
			quitRequested = false;
			active = true;
			isRunning = 1;
			frameNumber = 0;
			wantsImages = video != null;
			if (!wantsImages) {
				images.clear();
			}
			lock.notifyAll();
		}
		boolean ok = false;
		try {
			if (video == null) {
				ok = writeMp3(sound, options, out);
			} else {
				ok = writeMovie(video, sound, options, out);
			}
		} catch (IOException e) {
			ok = false;
		} finally {
			// A quit or a sound-only run ends here: images the next run is handed before it
			// starts are kept for it.
			synchronized (lock) {
				active = false;
				quitRequested = false;
				wantsImages = true;
				images.clear();
				lock.notifyAll();
			}
		}
		if (!ok) {
			out.delete();
		}
		return ok ? 0 : 1;
	}

	public static final int getFrameNumber() {
		return frameNumber;
	}

	/** Hands over image number index (raw pixels of the image input's size and format). */
	public static final void addImage(int index, byte[] data) {
		synchronized (lock) {
			if (!wantsImages || quitRequested) {
				return;
			}
			while (active && !quitRequested && images.size() >= MAX_PENDING) {
				try {
					lock.wait(100);
				} catch (InterruptedException e) {
					return;
				}
			}
			images.put(index, data.clone());
			lock.notifyAll();
		}
	}

	/**
	 * 2: no more images follow, the running conversion finishes with what it has; 0: idle, images
	 * still held after the conversion are dropped.
	 */
	public static final void setIsRunning(int running) {
		synchronized (lock) {
			isRunning = running;
			if (running == 0 && !active) {
				images.clear();
			}
			lock.notifyAll();
		}
	}

	public static final void quit() {
		synchronized (lock) {
			if (active) {
				quitRequested = true;
			}
			images.clear();
			lock.notifyAll();
		}
	}

	/** No ARM CPU here: the Recorder encodes after the recording ends. */
	public static final int getCPUFamily() {
		return 0;
	}

	public static final int getCPUFeatures() {
		return 0;
	}

	/** The next image, or null when none will come (no more images, or the run was aborted). */
	private static byte[] nextImage(Input video, int index) throws IOException {
		File file = new File(String.format(Locale.US, video.path, index));
		long endSeen = 0;
		long waitStart = System.currentTimeMillis();
		synchronized (lock) {
			while (true) {
				if (quitRequested) {
					return null;
				}
				byte[] data = images.remove(index);
				if (data != null) {
					lock.notifyAll();
					return data;
				}
				if (file.isFile()) {
					break;
				}
				if (System.currentTimeMillis() - waitStart >= STALL_MS) {
					return null;
				}
				if (isRunning != 1) {
					long now = System.currentTimeMillis();
					if (endSeen == 0) {
						endSeen = now;
					} else if (now - endSeen >= END_GRACE_MS) {
						return null;
					}
				}
				try {
					lock.wait(50);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		return readAll(file);
	}

	private static boolean writeMovie(Input video, Input sound, Map<String, String> outOptions, File out)
			throws IOException {
		int[] inSize = parseSize(video.options.get("-s"), 320, 480);
		int[] outSize = parseSize(outOptions.get("-s"), inSize[0], inSize[1]);
		int[] pad = parsePad(outOptions.get("-vf"), outSize);
		int frameW = even(pad[0]);
		int frameH = even(pad[1]);
		int fps = parseInt(outOptions.get("-r"), parseInt(video.options.get("-r"), 10));

		SeekableByteChannel channel = NIOUtils.writableChannel(out);
		try {
			MP4Muxer muxer;
			if (out.getName().toLowerCase(Locale.US).endsWith(".3gp")) {
				muxer = new MP4Muxer(channel, FileTypeBox.createFileTypeBox("3gp4", 512, Arrays.asList("isom", "3gp4")));
			} else {
				muxer = MP4Muxer.createMP4Muxer(channel, Brand.MP4);
			}
			H264Encoder encoder = H264Encoder.createH264Encoder();
			MuxerTrack videoTrack = muxer.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(new Size(frameW, frameH), ColorSpace.YUV420J));
			Picture picture = Picture.create(frameW, frameH, ColorSpace.YUV420J);
			ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
			int[] rgb = new int[frameW * frameH];
			int frame = 0;
			while (true) {
				byte[] data = nextImage(video, frame);
				if (data == null) {
					break;
				}
				toCanvas(data, inSize, outSize, pad, frameW, frameH, rgb);
				toYuv(rgb, frameW, frameH, picture);
				buffer.clear();
				VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buffer);
				videoTrack.addFrame(Packet.createPacket(encoded.getData(), frame, fps, 1, frame,
						encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
				frame++;
				frameNumber = frame;
			}
			if (quitRequested || frame == 0) {
				return false;
			}
			if (sound != null) {
				int inRate = parseInt(sound.options.get("-ar"), 16000);
				int outRate = parseInt(outOptions.get("-ar"), inRate);
				short[] samples = resample(readPcm(new File(sound.path)), inRate, outRate);
				// As long as the pictures: frame / fps seconds.
				int wanted = (int) ((long) frame * outRate / fps);
				short[] track = Arrays.copyOf(samples, wanted);
				PCMMP4MuxerTrack audioTrack = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(outRate));
				audioTrack.addSamples(toBytes(track));
			}
			muxer.finish();
			return !quitRequested;
		} finally {
			channel.close();
		}
	}

	private static boolean writeMp3(Input sound, Map<String, String> outOptions, File out) throws IOException {
		if (sound == null) {
			return false;
		}
		int inRate = parseInt(sound.options.get("-ar"), 16000);
		int outRate = parseInt(outOptions.get("-ar"), inRate);
		String bitRate = outOptions.containsKey("-ab") ? outOptions.get("-ab") : outOptions.get("-b:a");
		short[] pcm = readPcm(new File(sound.path));
		int perFrame = Math.max(1, inRate / 10);
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(outRate, 16, 1, true, false),
				parseInt(bitRate == null ? null : bitRate.replace("k", ""), 128), LameEncoder.CHANNEL_MODE_MONO,
				LameEncoder.QUALITY_MIDDLE, false);
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		OutputStream stream = new FileOutputStream(out);
		try {
			short[] samples = resample(pcm, inRate, outRate);
			byte[] data = toBytes(samples).array();
			int chunk = Math.max(2, outRate / 10 * 2);
			for (int offset = 0; offset < data.length; offset += chunk) {
				if (quitRequested) {
					return false;
				}
				stream.write(mp3, 0, encoder.encodeBuffer(data, offset, Math.min(chunk, data.length - offset), mp3));
				frameNumber = (int) ((long) offset / 2 * inRate / Math.max(1, outRate) / perFrame) + 1;
			}
			stream.write(mp3, 0, encoder.encodeFinish(mp3));
		} finally {
			encoder.close();
			stream.close();
		}
		return !quitRequested;
	}

	/** Scales the rgb565 input to outSize (nearest pixel) and places it on a black canvas at the pad offset. */
	private static void toCanvas(byte[] data, int[] inSize, int[] outSize, int[] pad, int frameW, int frameH,
			int[] rgb) {
		Arrays.fill(rgb, 0);
		ByteBuffer pixels = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		int inW = inSize[0];
		int inH = inSize[1];
		for (int y = 0; y < outSize[1]; y++) {
			int cy = y + pad[3];
			if (cy < 0 || cy >= frameH) {
				continue;
			}
			int sy = y * inH / outSize[1];
			for (int x = 0; x < outSize[0]; x++) {
				int cx = x + pad[2];
				if (cx < 0 || cx >= frameW) {
					continue;
				}
				int sx = x * inW / outSize[0];
				int at = (sy * inW + sx) * 2;
				if (at + 1 >= data.length) {
					continue;
				}
				int v = pixels.getShort(at) & 0xFFFF;
				int r = (v >> 11) & 0x1F;
				int g = (v >> 5) & 0x3F;
				int b = v & 0x1F;
				rgb[cy * frameW + cx] = ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
			}
		}
	}

	/** Full-range (JPEG) BT.601 conversion into jcodec's signed planes. */
	private static void toYuv(int[] rgb, int w, int h, Picture picture) {
		byte[] yPlane = picture.getPlaneData(0);
		byte[] uPlane = picture.getPlaneData(1);
		byte[] vPlane = picture.getPlaneData(2);
		int yStride = picture.getPlaneWidth(0);
		int cStride = picture.getPlaneWidth(1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = rgb[y * w + x];
				int r = (c >> 16) & 0xFF;
				int g = (c >> 8) & 0xFF;
				int b = c & 0xFF;
				int luma = (77 * r + 150 * g + 29 * b) >> 8;
				yPlane[y * yStride + x] = (byte) (luma - 128);
			}
		}
		for (int y = 0; y < h / 2; y++) {
			for (int x = 0; x < w / 2; x++) {
				int r = 0;
				int g = 0;
				int b = 0;
				for (int k = 0; k < 4; k++) {
					int c = rgb[(2 * y + k / 2) * w + 2 * x + k % 2];
					r += (c >> 16) & 0xFF;
					g += (c >> 8) & 0xFF;
					b += c & 0xFF;
				}
				r >>= 2;
				g >>= 2;
				b >>= 2;
				int u = ((-43 * r - 85 * g + 128 * b) >> 8) + 128;
				int v = ((128 * r - 107 * g - 21 * b) >> 8) + 128;
				uPlane[y * cStride + x] = (byte) (clamp(u) - 128);
				vPlane[y * cStride + x] = (byte) (clamp(v) - 128);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	private static short[] readPcm(File file) throws IOException {
		byte[] bytes = file.isFile() ? readAll(file) : new byte[0];
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		short[] samples = new short[bytes.length / 2];
		buffer.asShortBuffer().get(samples);
		return samples;
	}

	/** Linear-interpolation resampling of mono samples. */
	static short[] resample(short[] in, int inRate, int outRate) {
		if (inRate == outRate || in.length == 0) {
			return in;
		}
		int length = (int) ((long) in.length * outRate / inRate);
		short[] out = new short[length];
		for (int n = 0; n < length; n++) {
			double position = (double) n * inRate / outRate;
			int index = (int) position;
			double frac = position - index;
			int next = Math.min(index + 1, in.length - 1);
			out[n] = (short) Math.round(in[index] * (1 - frac) + in[next] * frac);
		}
		return out;
	}

	private static ByteBuffer toBytes(short[] samples) {
		ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples);
		return bytes;
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return read == data.length ? data : Arrays.copyOf(data, read);
		} finally {
			in.close();
		}
	}

	/** "WxH" or "W:H". */
	private static int[] parseSize(String value, int w, int h) {
		if (value != null) {
			String[] parts = value.split("[x:]");
			if (parts.length == 2) {
				return new int[] { parseInt(parts[0], w), parseInt(parts[1], h) };
			}
		}
		return new int[] { w, h };
	}

	/** "pad=W:H:X:Y:colour" gives the canvas size and the picture's place; without it the canvas is the picture. */
	private static int[] parsePad(String filter, int[] size) {
		if (filter != null && filter.startsWith("pad=")) {
			String[] parts = filter.substring(4).split(":");
			if (parts.length >= 4) {
				return new int[] { parseInt(parts[0], size[0]), parseInt(parts[1], size[1]), parseInt(parts[2], 0),
						parseInt(parts[3], 0) };
			}
		}
		return new int[] { size[0], size[1], 0, 0 };
	}

	private static int parseInt(String value, int fallback) {
		try {
			return value == null ? fallback : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static int even(int value) {
		return Math.max(2, value & ~1);
	}
}
