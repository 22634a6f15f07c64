// Stand-in for the device's native audio library (echo cancelling plus a 20 ms speech codec):
// a self-consistent codec that turns 320 bytes of 8 kHz PCM16 (160 samples) into one 38-byte
// frame and back. Frame: the peak amplitude as a little-endian uint16, then 36 signed bytes,
// each the mean of a run of 5 (first 16 runs) or 4 (last 20 runs) samples scaled to the peak.
package com.nativetools;

public class apm {
	public static final int PCM_LEN = 320;
	public static final int FRAME_LEN = 38;
	private static final int RUNS = 36;
	private static apm instance;

	public static synchronized apm getInstance() {
		if (instance == null) {
			instance = new apm();
		}
		return instance;
	}

	private static int runStart(int run) {
		return run < 16 ? run * 5 : 80 + (run - 16) * 4;
	}

	private static int sample(byte[] pcm, int offset, int i) {
		return (short) ((pcm[offset + 2 * i] & 0xFF) | (pcm[offset + 2 * i + 1] << 8));
	}

	/** Encodes pcmLen (320) bytes at pcm[pcmOff] into 38 bytes at out[outOff]; returns 38. */
	public int ProcessApmEncode(byte[] pcm, int pcmOff, int pcmLen, byte[] out, int outOff, int delayMs) {
		int samples = Math.min(pcmLen, PCM_LEN) / 2;
		int peak = 1;
		for (int i = 0; i < samples; i++) {
			peak = Math.max(peak, Math.abs(sample(pcm, pcmOff, i)));
		}
		peak = Math.min(peak, 0xFFFF);
		out[outOff] = (byte) peak;
		out[outOff + 1] = (byte) (peak >> 8);
		for (int run = 0; run < RUNS; run++) {
			int from = runStart(run), to = runStart(run + 1);
			long sum = 0;
			for (int i = from; i < to; i++) {
				sum += i < samples ? sample(pcm, pcmOff, i) : 0;
			}
			out[outOff + 2 + run] = (byte) Math.round((double) sum / (to - from) * 127 / peak);
		}
		return FRAME_LEN;
	}

	/** Decodes one 38-byte frame at in[inOff] into PCM16 at out[outOff]; returns the bytes written (320). */
	public int AnalyzeReverseApmDecode(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		if (inLen < FRAME_LEN) {
			return 0;
		}
		int peak = (in[inOff] & 0xFF) | ((in[inOff + 1] & 0xFF) << 8);
		for (int run = 0; run < RUNS; run++) {
			int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, in[inOff + 2 + run] * peak / 127));
			for (int i = runStart(run); i < runStart(run + 1); i++) {
				out[outOff + 2 * i] = (byte) value;
				out[outOff + 2 * i + 1] = (byte) (value >> 8);
			}
		}
		return PCM_LEN;
	}
}
