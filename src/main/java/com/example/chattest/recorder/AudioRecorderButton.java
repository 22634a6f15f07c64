/*
 * A button that records a voice note while pressed. A long click opens the level dialog and starts
 * a background thread that streams microphone PCM into a new WAV file. Moving the finger above the
 * button switches to cancel mode. Lifting the finger stops the thread and waits for the file to be
 * completed, then either deletes the file or hands its length and path to the listener.
 * setDirectory must be called first; without it a long click does nothing.
 */
package com.example.chattest.recorder;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.chattest.AppResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Hold to record a voice note (8 kHz mono 16-bit WAV), slide up to cancel, release to send. A
 * dialog shows the level while recording, the cancel hint, or "too short".
 */
public class AudioRecorderButton extends Button {
	public interface AudioFinishListener {
		void onFinish(float seconds, String filePath);
	}

	/**
	 * The sample rate in hertz, and how many pixels above the button's top edge the finger must
	 * move to cancel.
	 */
	private static final int RATE = 8000, CANCEL_DISTANCE = 50;
	private static final int[] LEVELS = { AppResources.DrawableRes.v1, AppResources.DrawableRes.v2,
			AppResources.DrawableRes.v3, AppResources.DrawableRes.v4, AppResources.DrawableRes.v5,
			AppResources.DrawableRes.v6, AppResources.DrawableRes.v7 };
	private static String directory;

	private AudioFinishListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Dialog dialog;
	private ImageView icon, voice;
	private TextView label;
	/**
	 * Volatile because the recording thread polls it to know when to stop.
	 */
	private volatile boolean recording;
	private boolean wantCancel;
	private long startTime;
	private File file;
	private Thread thread;

	public AudioRecorderButton(Context context) {
		super(context);
		setText(AppResources.StringRes.str_recorder_normal);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				start();
				return true;
			}
		});
	}

	public static void setDirectory(String dir) {
		directory = dir;
	}

	public void setAudioFinishRecorderListener(AudioFinishListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (recording) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// getY is relative to the button, so a value below -50 means the finger is more
				// than 50 pixels above it.
				showCancel(event.getY() < -CANCEL_DISTANCE);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				finish();
			}
		}
		// Passing every event to the superclass keeps the button's own long-click detection
		// working.
		return super.onTouchEvent(event);
	}

	private void start() {
		if (directory == null) {
			return;
		}
		file = new File(directory, System.currentTimeMillis() + ".wav");
		dialog = new Dialog(getContext(), AppResources.Style.Theme_AudioDialog);
		View view = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.dialog_recorder, null);
		dialog.setContentView(view);
		icon = (ImageView) view.findViewById(AppResources.IdRes.id_recorder_dialog_icon);
		voice = (ImageView) view.findViewById(AppResources.IdRes.id_recorder_dialog_voice);
		label = (TextView) view.findViewById(AppResources.IdRes.id_recorder_dialog_label);
		dialog.show();
		showCancel(false);
		recording = true;
		startTime = System.currentTimeMillis();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		thread.start();
	}

	private void showCancel(boolean cancel) {
		wantCancel = cancel;
		setText(cancel ? AppResources.StringRes.str_recorder_want_cancel : AppResources.StringRes.str_recorder_recording);
		icon.setImageResource(cancel ? AppResources.DrawableRes.cancel : AppResources.DrawableRes.recorder);
		voice.setVisibility(cancel ? View.GONE : View.VISIBLE);
		label.setText(cancel ? AppResources.StringRes.str_recorder_want_cancel : AppResources.StringRes.str_dialog_recording);
	}

	private void finish() {
		recording = false;
		try {
			// Waiting for the thread ensures the header holds the final sizes before the file is
			// checked or handed on. The wait lasts until the current read returns.
			thread.join();
		} catch (InterruptedException e) {
			// stopped anyway
		}
		float seconds = (System.currentTimeMillis() - startTime) / 1000f;
		setText(AppResources.StringRes.str_recorder_normal);
		// A press under 0.6 s, for example 0.4 s, drops the file and shows a too-short hint for
		// 1.3 s.
		if (seconds < 0.6f && !wantCancel) {
			file.delete();
			icon.setImageResource(AppResources.DrawableRes.voice_to_short);
			voice.setVisibility(View.GONE);
			label.setText(AppResources.StringRes.str_too_short);
			// The dialog is captured because the field may point at a newer recording's dialog by
			// the time the delayed dismiss runs.
			final Dialog shown = dialog;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					shown.dismiss();
				}
			}, 1300);
			return;
		}
		dialog.dismiss();
		if (wantCancel) {
			file.delete();
		} else if (listener != null && file.exists()) {
			listener.onFinish(seconds, file.getPath());
		}
	}

	/** Records PCM into the file after a 44-byte WAV header, filled in with the sizes at the end. */
	private void record() {
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] buffer = new byte[size];
		int total = 0;
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Forty-four zero bytes reserve room for the header, which is written over them once
			// the data length is known. Opening the file in rw mode does not truncate the data.
			out.write(new byte[44]);
			recorder.startRecording();
			while (recording) {
				int n = recorder.read(buffer, 0, size);
				if (n > 0) {
					out.write(buffer, 0, n);
					total += n;
					showLevel(buffer, n);
				}
			}
			out.close();
			RandomAccessFile f = new RandomAccessFile(file, "rw");
			f.write(wavHeader(total));
			f.close();
		} catch (IOException | IllegalStateException e) {
			file.delete();
		} finally {
			recorder.release();
		}
	}

	private void showLevel(byte[] pcm, int n) {
		long sum = 0;
		for (int i = 0; i + 1 < n; i += 2) {
			short s = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
			sum += Math.abs(s);
		}
		// The mean absolute sample, scaled by 7/8192, picks an image: a mean of 2048 gives index
		// 1, and a mean of 8192 or more is capped at 6.
		final int level = (int) Math.min(LEVELS.length - 1, sum / Math.max(1, n / 2) * LEVELS.length / 8192);
		handler.post(new Runnable() {
			@Override
			public void run() {
				voice.setImageResource(LEVELS[level]);
			}
		});
	}

	private static byte[] wavHeader(int dataLength) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		// The RIFF size counts everything after its own field, which is 36 header bytes plus the
		// data: 16036 for one second of 16000 bytes.
		le(h, 4, 36 + dataLength);
		put(h, 8, "WAVEfmt ");
		le(h, 16, 16);
		// Format 1 is PCM and a channel count of 1 is mono; the second byte of each two-byte field
		// stays zero from the array's initial value.
		h[20] = 1;
		h[22] = 1;
		le(h, 24, RATE);
		// The byte rate is 8000 samples times 2 bytes, and a block align of 2 is one 16-bit mono
		// sample.
		le(h, 28, RATE * 2);
		h[32] = 2;
		h[34] = 16;
		put(h, 36, "data");
		le(h, 40, dataLength);
		return h;
	}

	private static void put(byte[] b, int off, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	private static void le(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}
}
