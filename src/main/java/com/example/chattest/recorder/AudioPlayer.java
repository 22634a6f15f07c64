/*
 * Keeps one static MediaPlayer for voice notes. Starting a note releases the previous player, and
 * a failed start leaves no player behind.
 */
package com.example.chattest.recorder;

import android.media.MediaPlayer;

/** Plays one voice note at a time. */
public class AudioPlayer {
	private static MediaPlayer player;
	private static boolean paused;

	public static void play(String path, MediaPlayer.OnCompletionListener listener) {
		release();
		try {
			player = new MediaPlayer();
			player.setOnCompletionListener(listener);
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			release();
		}
	}

	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			paused = true;
		}
	}

	public static void resume() {
		// Only a pause made here can be resumed, so a note that played to its end is not started
		// again.
		if (player != null && paused) {
			player.start();
			paused = false;
		}
	}

	public static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		paused = false;
	}
}
