/*
 * Runs a background thread that keeps a socket connection to a push server. Each round connects
 * through PushHelper, sends one request built from the current sequence number and message string,
 * then reads 9-byte headers and their bodies until the connection fails or the thread is stopped.
 * Bodies of type 0x01 are decoded as GB2312 text and posted to the Handler. After each disconnect
 * the thread waits before reconnecting, and setRunning(false) or shutdown ends the loops at their
 * next check.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.os.Handler;
import android.os.Message;

import com.pelderio.smartvideophone05.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class PushClient extends Thread {
	private String logTag = this.getClass().getSimpleName();
	private String message = null;
	private final int connectTimeout = 6000;
	/**
	 * Starts from the constructor value and is overwritten by every received header, so a
	 * reconnect sends the last sequence seen.
	 */
	private int sequence = 0;
	private String host = null;
	private boolean running = true;
	private int port;
	private Handler handler;
	/**
	 * headBuffer holds exactly one 9-byte header; dataBuffer caps each body read at 1024 bytes.
	 */
	private byte[] headBuffer = new byte[9];
	private byte[] dataBuffer = new byte[1024];
	private Socket socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private int length = 0;
	/**
	 * Collects the chunks of one body; it is reset before each body and again after decoding.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public PushClient(String host, int port, String message, Handler handler,
			int sequence) {
		super();
		this.message = message;
		this.host = host;
		this.port = port;
		this.handler = handler;
		this.sequence = sequence;
	}

	/**
	 * 关闭socket连接，然后等待一段时间（运行中最多30次，每次500ms）再重连
	 * 
	 */
	public void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException localIOException) {
				AppLogger.getInstance().logError(logTag, localIOException);
			}
			socket = null;
		}
		socket = null;
		// Waits at most 30 × 500 ms, about 15 s, and returns early once running is false; an
		// interrupt still counts as one finished step.
		int i = 0;
		for (;;) {
			if (!this.running)
				return;
			int j = i + 1;
			if (j > 30)
				return;
			try {
				Thread.sleep(500L);
				i = j;
			} catch (InterruptedException localInterruptedException) {
				AppLogger.getInstance().logError(logTag,
						localInterruptedException);
				i = j;
			}
		}

	}

	/**
	 * 数据接收完成之后，发一个message给handler去处理
	 * 
	 * @param msgId
	 *            消息编号
	 * @param receive_ID
	 *            接收状态
	 * @param data
	 *            数据
	 */
	public void sendMessage(int msgId, int receive_ID, Object data) {
		// Without a handler the data is dropped silently.
		if (handler != null) {
			Message msgReceive = new Message();
			msgReceive.arg1 = msgId;
			msgReceive.arg2 = receive_ID;
			msgReceive.obj = data;
			handler.sendMessage(msgReceive);
		}
	}

	/**
	 * 设置需要发送的内容 只能设置字符串格式的 不然自己写打包程序
	 * 
	 * @param msgStr
	 */
	public void setMessage(String msgStr) {
		message = msgStr;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void shutdown() {
		setRunning(false);
		// Closing the socket makes a read blocked in run throw IOException, which ends the receive
		// loop without waiting for more data.
		if (socket != null)
			try {
				socket.close();
			} catch (IOException localIOException) {
				AppLogger.getInstance().logError(logTag, localIOException);
			}
			socket = null;

		socket = null;
	}

	@Override
	public void run() {
		AppLogger.getInstance().log(logTag, "start");
		while (true) {
			if (!this.running) {
				AppLogger.getInstance().log(logTag, "finish");
				return;
			}

			byte[] sendMsgBuff;

			socket = PushHelper.getInstance().connect(host, port, 18000, 6000);
			// 如果出错 那么就释放socket
			if (socket == null) {
				// A failed connect goes through the wait in disconnect, so retries are spaced out
				// rather than immediate.
				disconnect();
				continue;
			}
			// get i/o stream
			try {
				this.input = new DataInputStream(socket.getInputStream());
				this.output = new DataOutputStream(
						socket.getOutputStream());
			} catch (IOException localIOException2) {
				AppLogger.getInstance().logError(logTag, localIOException2);
				disconnect();
				AppLogger.getInstance().log(logTag, "get i/o error");
				continue;
			}

			// build send package
			sendMsgBuff = PushHelper.getInstance().buildMessage(sequence,
					this.message);

			AppLogger.getInstance().log(
					logTag,
					this.host + "-" + this.port + "-send head seque-"
							+ sequence + "  msg-" + this.message);

			try {
				// Only one request is sent per connection; after that the socket is only read.
				this.output.write(sendMsgBuff);
				this.output.flush();
			} catch (IOException localIOException1) {
				AppLogger.getInstance().logError(logTag, localIOException1);
				disconnect();
				AppLogger.getInstance().log(logTag, "send head error");
				continue;
			}

			while (this.running) {
				try {
					AppLogger.getInstance().log(logTag, "recv head data");

					// A read that returns fewer than 9 bytes, or -1 at end of stream, is treated
					// as a broken connection.
					this.length = this.input.read(this.headBuffer);
					if (this.length != 9) {
						disconnect();
						AppLogger.getInstance().log(logTag,
								"recv head error != 9");
						break;
					}

				} catch (IOException localIOException2) {
					AppLogger.getInstance().logError(logTag, localIOException2);
					AppLogger.getInstance().log(logTag, "recv head error");
					disconnect();
					break;
				}

				sequence = PushHelper.getInstance().getPacketInt(headBuffer);
				length = PushHelper.getInstance().getPacketShort(headBuffer);
				// sign selects how the body is handled below: only 0x01 is posted, and bodies of
				// other types are read off the stream but never delivered.
				byte sign = PushHelper.getInstance().getPacketType(headBuffer);

				AppLogger.getInstance().log(logTag,
						"head - " + sequence + " len- " + length + "  sign-"
								+ sign);
				for (int i = 0; i < 9; i++) {
					AppLogger.getInstance().log(
							logTag,
							"head[" + i + "]- "
									+ (int) headBuffer[i]);
				}

				// A header with length 0 carries no body, and the loop goes straight on to the
				// next header.
				if (length > 0) {
					int readlength = 0;
					buffer.reset();

					while (this.running && length > 0) {
						// Example for length 2500, assuming full reads: 1024 bytes are read,
						// leaving 1476; another 1024 leave 452; the last read asks for exactly
						// 452, so no bytes of the next header are consumed.
						if (length <= 1024) {
							// 不足1024，需要多少数据就用多少数据
							try {
								AppLogger.getInstance().log(logTag,
										"recv data ");
								readlength = this.input.read(dataBuffer, 0,
										length);
							} catch (IOException localIOException3) {
								AppLogger.getInstance().logError(logTag,
										localIOException3);
								AppLogger.getInstance().log(logTag,
										"rev  data error ");
								// -1 here, from an IOException or end of stream, ends the body
								// loop and then the connection.
								readlength = -1;
							}

							if (readlength == -1) {
								break;
							}

							length -= readlength;

							buffer.write(dataBuffer, 0,
									readlength);
						} else {
							try {
								AppLogger.getInstance().log(logTag,
										"recv data");
								readlength = this.input.read(dataBuffer);
							} catch (IOException localIOException4) {
								AppLogger.getInstance().logError(logTag,
										localIOException4);
								readlength = -1;
							}

							if (readlength == -1) {
								break;
							}
							length = length - readlength;
							buffer.write(dataBuffer, 0,
									readlength);
						}

						AppLogger.getInstance().log(logTag,
								"read date num -" + readlength);
					}

					// 判断是否断开连接
					if (readlength == -1) {
						// A body that fails partway through is not delivered.
						disconnect();
						AppLogger.getInstance().log(logTag, "recv data error");
						break;
					}
					// 所有的数据都已经读取完了 那么按GB2312解码处理
					if (sign == 0x01) {

						String se;
						try {
							// If GB2312 is unavailable, the text becomes empty but is still
							// posted.
							se = new String(buffer.toByteArray(), 0,
									buffer.size(), "GB2312");

						} catch (UnsupportedEncodingException e) {
							se = "";
							AppLogger.getInstance().logError(logTag, e);
						}
						
						buffer.reset();

						AppLogger.getInstance().log(logTag, "recv data:" + se);
						// 数据已完成 可以发送message
						sendMessage(200, 1, sequence + "#" + se);
						// 再通知收到的消息序号
						sendMessage(200, 2, sequence);						
						
					}
				}
			}

			// 断开后等待 10 x 800ms 再重连
			AppLogger.getInstance().log(logTag, "start sleep");

			// After the receive loop ends, waits up to 10 × 800 ms, about 8 s, before
			// reconnecting, and stops early once running is false; after a receive failure this
			// comes on top of the wait inside disconnect.
			int k = 0;
			do {
				if (!this.running) {
					break;
				}
				int m = k + 1;
				if (m > 10) {
					break;
				}

				try {
					Thread.sleep(800L);
					k = m;
				} catch (InterruptedException localInterruptedException) {
					AppLogger.getInstance().logError(logTag, localInterruptedException);
					AppLogger.getInstance().log(logTag, "InterruptedException");
					k = m;
				}
			} while (true);
			AppLogger.getInstance().log(logTag, "stop sleep");
		}		
	}
}
