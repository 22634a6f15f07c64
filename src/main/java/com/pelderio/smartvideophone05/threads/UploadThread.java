/*
 * Streams encoded audio to a server over the shared native socket in AudioSession.nativeSocket
 * while AudioSession.running holds. Each outer pass connects, sends headData, and expects an
 * 8-byte reply with byte 7 equal to 2. Failures close the socket, wait and retry, but a reply with
 * any other byte 7 stops the thread. After this handshake, the inner loop drains
 * AudioSession.encodedBuffer every 35 ms, mirrors each chunk to TimedFileRecorder and sends it; a
 * send error returns to the outer loop to reconnect.
 */
package com.pelderio.smartvideophone05.threads;

import com.pelderio.smartvideophone05.network.TimedFileRecorder;
import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketManager;
import com.nativetools.socket;

/**
 * 上传线程
 * 
 */
public class UploadThread extends Thread {

	protected byte[] sendBuf;
	protected byte[] spareBuf;
	protected byte[] headerBuf = new byte[38];
	protected byte[] magic = new byte[4];
	protected int chunkSize = 320;
	protected byte[] chunk;
	private byte[] headRecvBuf = new byte[8];
	private String host;
	private int port;
	private byte[] headData;
	/**
	 * Stays true until one "200#" plus type frame has been sent through SocketManager. A false
	 * return leaves it set, so the frame is retried after the next handshake or data send.
	 */
	private boolean bValid = true;
	private String mType = null;
	private String TAG = "AudioUpload:" + getId();

	public UploadThread(String host, int port, byte[] headData, String type) {
		sendBuf = new byte[chunkSize];
		spareBuf = new byte[chunkSize];
		this.host = host;
		this.port = port;
		this.headData = headData;
		mType = type;
	}

	/**
	 * 如果发送异常，等待时间，0.8s重新connect
	 */
	public void waitBeforeRetry() {
		// Skips the sleep once running is false, so a stop request ends the retry loop without the
		// 800 ms delay.
		if (AudioSession.running) {
			try {
				Thread.sleep(800);
				AppLogger.getInstance().log(TAG, "sleep time 800ms");
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void run() {

		// 清零报文头缓冲区
		for (int i = 0; i < 38; i++) {
			headerBuf[i] = 0;
		}
		magic[0] = 72;
		magic[1] = 68;
		magic[2] = 84;
		magic[3] = 75;

		while (AudioSession.running) {

			// new HK_Socket
			AudioSession.nativeSocket = new socket();
			if (null == AudioSession.nativeSocket) {
				// new Failed
				waitBeforeRetry();
				AppLogger.getInstance().log(TAG, "new socket Failed");
				continue;
			}

			try {
				// connect server
				if (0 > AudioSession.nativeSocket.HK_connect(host, port, 8)) {
					// Connect Server Failed
					AudioSession.getInstance().closeSendSocket();
					waitBeforeRetry();

					AppLogger.getInstance().log(TAG,
							"Connect Server Failed:" + host + " Port :" + port);
					continue;
				}
				// send head data
				int ret = AudioSession.nativeSocket.HK_SocketSend(headData,
						headData.length);
				AppLogger.getInstance().log(TAG, "send head data num:" + ret);
				// write head data failed
				if (ret == -1) {
					AudioSession.getInstance().closeSendSocket();
					waitBeforeRetry();
					continue;
				}
				// write head data ok
				ret = AudioSession.nativeSocket.HK_Socket_Recv(headRecvBuf,
						headRecvBuf.length);
				AppLogger.getInstance().log(TAG, "recv head data num:" + ret);
				if (ret > 0) {// recv data
					if (ret == 8) {
						// Byte 7 of the 8-byte reply decides the outcome: 2 lets sending begin,
						// and any other value ends the thread instead of retrying.
						if (headRecvBuf[7] != 2) {
							AppLogger.getInstance().log(TAG, "Head[7] = " + headRecvBuf[7]);
							// Recv Head data Error
							AudioSession.getInstance().closeSendSocket();
							waitBeforeRetry();
							AudioSession.running = false;
							break;
						} else {
							if (bValid) {
								boolean b = SocketManager.getInstance().sendBytes(SocketManager.getInstance().buildFrame((byte) 0x02, "200#" + mType));
								if (b) {
									bValid = false;
								}
							}
						}
					} else {
						AppLogger.getInstance().log(TAG, "Recv Head data -1");
						AudioSession.getInstance().closeSendSocket();
						waitBeforeRetry();
						continue;
					}
				} else {// recv data not ok
					AudioSession.getInstance().closeSendSocket();
					waitBeforeRetry();
					continue;
				}
			} catch (NullPointerException e) {
				AppLogger.getInstance().log(TAG, "error : " + e.toString());
				continue;
			}
			synchronized (AudioSession.encodedBuffer) {
				// Drops audio encoded before the connection was ready, so the server receives only
				// fresh data.
				AudioSession.encodedBuffer.reset();
			}

			AppLogger.getInstance().log(TAG, "Start Send " + " data");
			while (AudioSession.running) {
				try {
					Thread.sleep(35);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				// The buffer is copied and reset under its own monitor; an empty buffer skips to
				// the next 35 ms sleep.
				synchronized (AudioSession.encodedBuffer) {
					if (AudioSession.encodedBuffer.size() <= 0) {
						AppLogger.getInstance().log(TAG, "no data");
						continue;
					} else {
						chunk = AudioSession.encodedBuffer.toByteArray();
						AudioSession.encodedBuffer.reset();
					}
				}
				
				// Real start  Data Send
				int ret = -1;
				try {
					// The copy to TimedFileRecorder is dropped unless its enabled flag is set.
					TimedFileRecorder.writeSend(chunk, 0, chunk.length);
					ret = AudioSession.nativeSocket.HK_SocketSend(chunk,
							chunk.length);
					AppLogger.getInstance().log(TAG, "send data num : " + ret);
				} catch (NullPointerException e) {
					AppLogger.getInstance().log(TAG, "error : " + e.toString());
				}
				// ret stays -1 if the socket was null, so that case is handled like a send error.
				if (ret == -1) {
					// Start Send Data Error
					AudioSession.getInstance().closeSendSocket();
					waitBeforeRetry();
					AppLogger.getInstance().log(TAG, "Send " + " data --Error");
					break;
				} else {
					// Start Send Data OK
					if (bValid) {
						boolean b = SocketManager.getInstance().sendBytes(SocketManager.getInstance().buildFrame((byte) 0x02, "200#" + mType));
						if (b) {
							bValid = false;
						}
					}
				}
			}
		}
		AppLogger.getInstance().log(TAG,
				"audio upload normal Finish");
		
		// Closes the shared socket once the outer loop ends, whether by a stop or by a rejected
		// handshake.
		AudioSession.getInstance().closeSendSocket();
	}
}
