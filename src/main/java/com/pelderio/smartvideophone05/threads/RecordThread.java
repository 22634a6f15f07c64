/*
 * Captures microphone audio and appends it to the shared AudioSession.pcmBuffer while
 * AudioSession.running is true; the caller must set that flag before start. Code 227 reports 2
 * when capture starts and returns live data, and 1 when capture can't start or reads only silence.
 * All access to the buffer is guarded by AudioSession.pcmLock.
 */
package com.pelderio.smartvideophone05.threads;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.util.AppLogger;

import java.util.Arrays;

/**
 * 同步线程，用于录音并写入本地缓存
 * 
 */
public class RecordThread extends Thread {

	private final String tag = "HK_ILBC_RecThread" + this.getId();
	/**
	 * 声明录音类
	 */
	protected AudioRecord recorder = null;
	/**
	 * 单次获取的pcm数据容量，单位为字节
	 */
	protected int bufferSize;
	/**
	 * 单次获取的pcm数据
	 */
	protected byte[] buffer;
	/**
	 * 单次循环实际获取到的pcm数据容量,单位为字节
	 */
	protected int readSize = 0;

	private int stateCode = 227;
	private MessageSender mMessageSender;

	public RecordThread(Handler handler) {

		this.mMessageSender = new MessageSender(handler);

	}

	public void run() {

		initRecorder();
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			recorder.release();
			recorder = null;
			AudioSession.running = false;
			mMessageSender.sendArgs(stateCode, 1);
			return;
		}
		// A silent or failed probe clears running and sends 1; the loop below is then skipped, and
		// the recorder is still released.
		if (isSoundDetected()) {// 录音对象合法
			mMessageSender.sendArgs(stateCode, 2);
		} else {
			AudioSession.running = false;
			mMessageSender.sendArgs(stateCode, 1);
		}
		// 清空缓冲区
		synchronized (AudioSession.pcmLock) {
			AudioSession.pcmBuffer.reset();
		}
		// Each pass sleeps 1 ms, reads up to bufferSize bytes, and appends them unless the buffer
		// already holds 32000 bytes or more; in that case the buffer is emptied and this read is
		// dropped. For example, at 31800 bytes a 640-byte read is still added, giving 32440, and
		// the next read triggers the reset.
		while (AudioSession.running) {
			int sleepTime = 1;
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int pcmBufferSize = 0;
			readSize = recorder.read(buffer, 0, bufferSize);// 获取数据
			if (readSize > 0) {// 数据合法
				synchronized (AudioSession.pcmLock) {
					if (AudioSession.pcmBuffer.size() < 320 * 100) {// 缓存超过32000字节未使用时，自动丢弃
						AudioSession.pcmBuffer.write(buffer, 0, readSize);
						pcmBufferSize = AudioSession.pcmBuffer.size();
					} else {
						AudioSession.pcmBuffer.reset();
						AppLogger.getInstance().log(tag, "reset size : 0");
					}
				}
			}
			AppLogger.getInstance().log(tag, "record size : " + pcmBufferSize);
		}
		AppLogger.getInstance().log(tag, "HK_ILBC_RecThread finished");

		releaseRecorder();
	}

	/**
	 * Requires a recording state other than 1 (AudioRecord.RECORDSTATE_STOPPED). It reads 10
	 * buffers and counts those equal to an all-zero array; it fails when all 10 match or when the
	 * summed read results are not positive.
	 */
	private boolean isSoundDetected() {
		if (recorder.getRecordingState() != 1) {
			byte[] noSound = new byte[bufferSize];
			int silentCount = 0;
			int size = 0;
			// 连续读取10次，全部为静音则视为无效
			for (int loop = 0; loop < 10; loop++) {
				size += recorder.read(buffer, 0, bufferSize);
				silentCount = Arrays.equals(buffer, noSound) ? (silentCount + 1) : silentCount;
			}
			return size > 0 && silentCount != 10;
		}
		return false;
	}

	/**
	 * 初始化录音对象
	 */
	public void initRecorder() {
		// Uses 8000 Hz, mono, 16-bit PCM; the buffer is the platform minimum size, so each read
		// returns at most that many bytes.
		bufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		buffer = new byte[bufferSize];
	}

	/**
	 * 销毁录音对象
	 */
	protected void releaseRecorder() {
		recorder.stop();
		recorder.release();
		recorder = null;
	}

}
