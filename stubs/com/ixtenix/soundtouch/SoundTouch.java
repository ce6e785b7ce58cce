// Stands for the SoundTouch library (LGPL, native, reached through the project's SWIG wrapper with
// obfuscated member names). Pure-Java replacement doing the real work on the PCM it is given:
// 16-bit mono samples are time-stretched by WSOLA (sequence/seek-window/overlap as set through e.j/e.k/e.l)
// by tempo/pitch and then resampled by linear interpolation by rate*pitch, so the output's pitch is
// pitch*rate times the input's and its length 1/(tempo*rate) of it. Streamed: putSamples in any chunk
// size, receiveSamples drains what is ready, flush pushes the tail out, clear drops everything.
package com.ixtenix.soundtouch;

public class SoundTouch {
	/** Handle the wrapper passes back to the JNI functions. */
	public long b;

	private int sampleRate;
	private double tempo = 1.0;
	private double rate = 1.0;
	private double pitch = 1.0;
	private boolean useAAFilter = true;
	private int aaFilterLength = 64;
	private boolean useQuickSeek;
	private int sequenceMs = 40;
	private int seekWindowMs = 15;
	private int overlapMs = 8;

	private final Fifo input = new Fifo();
	private final Fifo stretched = new Fifo();
	private final Fifo output = new Fifo();
	private float[] midBuffer = new float[0];
	private double skipFract;
	private double resamplePos;
	private float lowPassState;
	private long inTotal;
	private long outTotal;

	public SoundTouch(int sampleRate) {
		this.sampleRate = sampleRate;
		this.b = System.identityHashCode(this);
	}

	/** setPitchSemiTones */
	public void a(int semiTones) {
		pitch = Math.pow(2.0, semiTones / 12.0);
	}

	/** setSetting; settings 0..5 as in e. */
	public boolean a(e setting, int value) {
		switch (setting.id) {
		case 0:
			useAAFilter = value != 0;
			return true;
		case 1:
			aaFilterLength = value;
			return true;
		case 2:
			useQuickSeek = value != 0;
			return true;
		// For settings 3 and 4, zero or less falls back to a fixed default here, while in
		// SoundTouch zero turns on an automatic length chosen from the tempo.
		case 3:
			sequenceMs = value > 0 ? value : 40;
			return true;
		case 4:
			seekWindowMs = value > 0 ? value : 15;
			return true;
		case 5:
			overlapMs = value > 0 ? value : 8;
			return true;
		default:
			return false;
		}
	}

	/** putSamples */
	public synchronized void b(i samples, int count) {
		for (int n = 0; n < count; n++) {
			input.add(samples.data[n]);
		}
		inTotal += count;
		process();
	}

	/** receiveSamples: moves up to max ready samples into buffer and returns their number. */
	public synchronized long a(i buffer, int max) {
		int count = Math.min(max, output.size());
		for (int n = 0; n < count; n++) {
			float v = output.get(n);
			buffer.data[n] = (short) (v > 32767f ? 32767 : (v < -32768f ? -32768 : Math.round(v)));
		}
		output.remove(count);
		return count;
	}

	synchronized void setRate(double rate) {
		this.rate = rate;
	}

	synchronized void setTempo(double tempo) {
		this.tempo = tempo;
	}

	synchronized void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	synchronized void clear() {
		output.clear();
		lowPassState = 0;
		restart();
	}

	/** Pushes the samples still held inside out with silence, keeping the output at the expected length. */
	synchronized void flush() {
		long expected = (long) (inTotal / (tempo * rate));
		int chunk = Math.max(1, sampleRate * sequenceMs / 1000);
		for (int guard = 0; outTotal < expected && guard < 64; guard++) {
			for (int n = 0; n < chunk; n++) {
				input.add(0f);
			}
			process();
		}
		if (outTotal > expected) {
			int extra = (int) Math.min(outTotal - expected, output.size());
			output.removeTail(extra);
		}
		restart();
	}

	/** Drops what is held between input and output and starts counting afresh. */
	private void restart() {
		input.clear();
		stretched.clear();
		midBuffer = new float[0];
		skipFract = 0;
		resamplePos = 0;
		inTotal = 0;
		outTotal = 0;
	}

	private void process() {
		// Stretching always runs before resampling here, while SoundTouch resamples first when the
		// rate is at most 1.
		double stretchTempo = tempo / pitch;
		if (Math.abs(stretchTempo - 1.0) < 1e-6) {
			stretched.addAll(input);
			input.clear();
		} else {
			stretch(stretchTempo);
		}
		resample(rate * pitch);
	}

	private void stretch(double stretchTempo) {
		int overlap = Math.max(16, sampleRate * overlapMs / 1000);
		int seqLen = Math.max(2 * overlap, sampleRate * sequenceMs / 1000);
		int seekLen = Math.max(1, sampleRate * seekWindowMs / 1000);
		double nominalSkip = stretchTempo * (seqLen - overlap);
		int sampleReq = Math.max((int) (nominalSkip + 0.5) + overlap, seqLen) + seekLen;
		if (midBuffer.length != overlap) {
			midBuffer = new float[overlap];
		}
		while (input.size() >= sampleReq) {
			int offset = bestOffset(overlap, seekLen);
			for (int k = 0; k < overlap; k++) {
				float w = (float) k / overlap;
				stretched.add(midBuffer[k] * (1f - w) + input.get(offset + k) * w);
			}
			int middle = seqLen - 2 * overlap;
			for (int k = 0; k < middle; k++) {
				stretched.add(input.get(offset + overlap + k));
			}
			for (int k = 0; k < overlap; k++) {
				midBuffer[k] = input.get(offset + overlap + middle + k);
			}
			skipFract += nominalSkip;
			int skip = (int) skipFract;
			skipFract -= skip;
			input.remove(skip);
		}
	}

	/** The offset in the seek window whose start matches the held overlap best (normalised correlation). */
	private int bestOffset(int overlap, int seekLen) {
		int best = 0;
		double bestCorr = -Double.MAX_VALUE;
		int step = useQuickSeek ? 4 : 1;
		for (int off = 0; off < seekLen; off += step) {
			double corr = correlation(off, overlap);
			if (corr > bestCorr) {
				bestCorr = corr;
				best = off;
			}
		}
		if (step > 1) {
			int from = Math.max(0, best - step + 1);
			int to = Math.min(seekLen - 1, best + step - 1);
			for (int off = from; off <= to; off++) {
				double corr = correlation(off, overlap);
				if (corr > bestCorr) {
					bestCorr = corr;
					best = off;
				}
			}
		}
		return best;
	}

	private double correlation(int offset, int overlap) {
		double sum = 0;
		double norm = 0;
		for (int k = 0; k < overlap; k++) {
			float v = input.get(offset + k);
			sum += midBuffer[k] * v;
			norm += v * v;
		}
		return sum / Math.sqrt(norm + 1e-9);
	}

	private void resample(double factor) {
		int size = stretched.size();
		if (Math.abs(factor - 1.0) < 1e-6) {
			outTotal += size;
			output.addAll(stretched);
			stretched.clear();
			return;
		}
		// A simple one-pole low-pass before reading faster keeps the aliasing down (when asked for).
		float alpha = useAAFilter && factor > 1.0 && aaFilterLength > 0 ? (float) (1.0 / factor) : 1f;
		while (resamplePos + 1 < size) {
			int index = (int) resamplePos;
			double frac = resamplePos - index;
			float v = (float) (stretched.get(index) * (1.0 - frac) + stretched.get(index + 1) * frac);
			if (alpha < 1f) {
				lowPassState += alpha * (v - lowPassState);
				v = lowPassState;
			}
			output.add(v);
			outTotal++;
			resamplePos += factor;
		}
		int drop = Math.min((int) resamplePos, size);
		stretched.remove(drop);
		resamplePos -= drop;
	}

	/** A growable queue of float samples. */
	private static final class Fifo {
		private float[] data = new float[4096];
		private int start;
		private int end;

		int size() {
			return end - start;
		}

		float get(int index) {
			return data[start + index];
		}

		void add(float value) {
			if (end == data.length) {
				grow(1);
			}
			data[end++] = value;
		}

		void addAll(Fifo other) {
			grow(other.size());
			System.arraycopy(other.data, other.start, data, end, other.size());
			end += other.size();
		}

		void remove(int count) {
			start += Math.min(count, size());
			if (start == end) {
				start = end = 0;
			}
		}

		void removeTail(int count) {
			end -= Math.min(count, size());
		}

		void clear() {
			start = end = 0;
		}

		private void grow(int extra) {
			if (end + extra <= data.length) {
				return;
			}
			int size = size();
			float[] target = size + extra <= data.length / 2 ? data : new float[Math.max(data.length * 2, size + extra)];
			System.arraycopy(data, start, target, 0, size);
			data = target;
			start = 0;
			end = size;
		}
	}
}
