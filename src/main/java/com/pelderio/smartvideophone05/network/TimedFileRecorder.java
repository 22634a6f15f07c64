/*
 * Records audio traffic to a file while the static enabled flag is true. Other threads push bytes
 * through the static writeSend and writeRecv, which buffer them under separate locks and drop them
 * while enabled is false. run must start after enabled is set; every 100 ms it drains both buffers
 * and appends the received bytes before the sent ones. The file starts with a 9-byte zero region,
 * then "Stime" and a start time. When recording stops, the region at offset 0 is overwritten with
 * "Etime" and an end time.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 写文件线程,音频相关的前端数据记录
 * 
 */
public class TimedFileRecorder extends Thread {

	/**
	 * 发送数据缓存的锁
	 */
	public static final Object sendLock = new Object();
	/**
	 * 接收数据缓存的锁
	 */
	public static final Object recvLock = new Object();
	/**
	 * 用于缓存发送的数据
	 */
	private static ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
	/**
	 * 用于缓存接收的数据
	 */
	private static ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();
	/**
	 * 用于控制线程开启，停止
	 */
	public static boolean enabled = false;

	/**
	 * 声明缓存文件路径
	 */
	private String path = null;
	/**
	 * 文件流，用于向缓存文件进行写操作
	 */
	private FileOutputStream stream = null;
	/**
	 * 头部数据
	 */
	private byte[] header = new byte[9];

	/**
	 * 接收的数据
	 */
	private byte[] recvBytes = null;

	/**
	 * 发送的数据
	 */
	private byte[] sendBytes = null;

	/**
	 * Notifications use code 256: 1 at start, 3 on a file error, and 2 when the thread ends.
	 */
	private int stateCode = 256;

	/**
	 * 初始化存储类
	 * 
	 * @param path
	 *            缓存文件路径
	 * @param handler
	 *            用于通知的Handler
	 */
	public TimedFileRecorder(String path, Handler handler) {
		this.path = path;
		this.notifier = new MessageSender(handler);
	}

	/**
	 * enabled is checked outside the lock, so bytes that arrive while it is false are discarded,
	 * not queued.
	 */
	public static void writeSend(byte[] bytes, int offset, int length) {
		if (enabled) {
			synchronized (sendLock) {
				TimedFileRecorder.sendBuffer.write(bytes, offset, length);
			}
		}
	}

	public static void writeRecv(byte[] bytes, int offset, int length) {
		if (enabled) {
			synchronized (recvLock) {
				TimedFileRecorder.recvBuffer.write(bytes, offset, length);
			}
		}
	}

	/**
	 * Takes the two locks one at a time, never nested.
	 */
	public void clearBuffers() {
		synchronized (recvLock) {
			TimedFileRecorder.recvBuffer.reset();
		}
		synchronized (sendLock) {
			TimedFileRecorder.sendBuffer.reset();
		}
	}

	public void run() {
		// try to create the file
		notifier.sendArgs(stateCode, 1);
		try {
			this.clearBuffers();
			this.stream = new FileOutputStream(this.path);
			this.stream.write(header);

			// The system time is cast to int, which keeps only its low 32 bits.
			this.stream.write("Stime".getBytes("GB2312"));
			this.stream.write(SocketConnector.getInstance().intToBytes(
					(int) System.currentTimeMillis()));
			// keep the file open while writing data.
			while (enabled) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					this.recvBytes = null;
					this.sendBytes = null;
					// The locks are held only to copy and reset each buffer; the file writes run
					// outside them, so producers are not blocked on disk I/O.
					synchronized (recvLock) {
						if (TimedFileRecorder.recvBuffer.size() > 0) {
							this.recvBytes = TimedFileRecorder.recvBuffer
									.toByteArray();
						}
						TimedFileRecorder.recvBuffer.reset();
					}
					synchronized (sendLock) {
						if (TimedFileRecorder.sendBuffer.size() > 0) {
							this.sendBytes = TimedFileRecorder.sendBuffer
									.toByteArray();
						}
						TimedFileRecorder.sendBuffer.reset();
					}
					// Within one pass, received bytes are written before sent bytes, so the two
					// streams are interleaved in 100 ms blocks rather than in arrival order.
					if (this.recvBytes != null) {
						this.stream.write(this.recvBytes, 0,
								this.recvBytes.length);
					}
					if (this.sendBytes != null) {
						this.stream.write(this.sendBytes, 0,
								this.sendBytes.length);
					}
					AppLogger.getInstance().log("mStoreFileThread", "run");
					this.stream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					notifier.sendArgs(stateCode, 3);
					notifier.sendArgs(stateCode, 2);
					// Clearing enabled stops both the producers and this loop; the end header
					// below is still written.
					TimedFileRecorder.enabled = false;
					break;
				}
			}

			// When finished, write header to the file
			try {
				// A second handle rewrites offset 0 while stream stays open, filling the zero
				// region reserved at the start.
				RandomAccessFile f = new RandomAccessFile(this.path, "rw");
				f.seek(0);

				f.write("Etime".getBytes("GB2312"));

				f.write(SocketConnector.getInstance().intToBytes(
						(int) System.currentTimeMillis()));
				f.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				TimedFileRecorder.enabled = false;
				notifier.sendArgs(stateCode, 3);
				notifier.sendArgs(stateCode, 2);
			} catch (IOException e) {
				e.printStackTrace();
				TimedFileRecorder.enabled = false;
				notifier.sendArgs(stateCode, 3);
				notifier.sendArgs(stateCode, 2);
			}

			// Close the file
			try {
				this.stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			TimedFileRecorder.enabled = false;
			notifier.sendArgs(stateCode, 3);
			notifier.sendArgs(stateCode, 2);
		} catch (IOException e) {
			e.printStackTrace();
			TimedFileRecorder.enabled = false;
			notifier.sendArgs(stateCode, 3);
			notifier.sendArgs(stateCode, 2);
		}
		// Also reached after every handled error, so an error path sends 3, 2 and then this 2.
		TimedFileRecorder.enabled = false;
		notifier.sendArgs(stateCode, 2);
	}

	private MessageSender notifier;

}
