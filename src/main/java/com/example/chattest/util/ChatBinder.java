/*
 * Connects a ChatLayout to a screen. The header gets its title, right icon and click handler, and
 * the list gets its adapter. The layout's three input callbacks are adapted into one
 * InputListener. The shared instance keeps no state of its own.
 */
package com.example.chattest.util;

import android.view.View;
import android.widget.ListAdapter;

import com.example.chattest.recorder.AudioRecorderButton;
import com.example.chattest.widget.ChatLayout;

/** Wires a screen's header, message list and input handlers into a ChatLayout. */
public class ChatBinder {
	private static ChatBinder instance = null;

	/** What the screen does with the panel's input. */
	public interface InputListener {
		void onSend();

		void onAudioRecorded(float duration, String path);

		void onPhotoToggle();
	}

	public static synchronized ChatBinder getInstance() {
		if (instance == null) {
			instance = new ChatBinder();
		}
		return instance;
	}

	public void bindHeader(ChatLayout layout, String title, int iconRes, View.OnClickListener listener) {
		layout.setTitle(title);
		layout.setTitleRight(iconRes);
		layout.setHeadListener(listener);
	}

	public void bindAdapter(ChatLayout layout, ListAdapter adapter) {
		layout.setAdapter(adapter);
	}

	/**
	 * All three callbacks forward to the same listener without a null check, so pass a non-null
	 * listener.
	 */
	public void bindInput(ChatLayout layout, final InputListener listener) {
		layout.setTextListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSend();
			}
		});
		layout.setAudioListener(new AudioRecorderButton.AudioFinishListener() {
			@Override
			public void onFinish(float seconds, String filePath) {
				listener.onAudioRecorded(seconds, filePath);
			}
		});
		layout.setPhotoListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPhotoToggle();
			}
		});
	}
}
