package com.example.chattest.util;

import com.example.chattest.recorder.AudioRecorderButton;
import com.pelderio.smartvideophone05.util.StorageManager;

/** Prepares the chat's files: voice notes are recorded into /ASTP/Chat/record/. */
public class ChatInit {
	public static void init() {
		// Must run before the first long press on a record button. Until then, recording is
		// ignored.
		AudioRecorderButton.setDirectory(StorageManager.getInstance().getChatFilePath("", "record"));
	}

	/**
	 * Callers treat a null result as "no image".
	 */
	public static byte[] readFileBytes(String path) {
		return StorageManager.getInstance().readFileBytes(path);
	}
}
