/*
 * Downloads one file over a socket into a local path and reports progress through state code 23.
 * configure stores the target and the request, and it must run before start, because run
 * dereferences the notifier that configure builds. run appends to the file, sends the request,
 * then reads framed packets. Each packet is a 3-byte header (a status byte and a length read from
 * bytes 1 and 2) followed by that many payload bytes. Status 0 and 1 payloads go to the file,
 * status 1 also ends the loop, and status 2 carries the expected total size. The download succeeds
 * only if the bytes written equal that size.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.SocketManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * 下载线程，从服务器下载文件，可解码gb2312的message包
 * 
 * 
 */
public class DownloadThread extends Thread {

	private Socket socket = null;

	private DataInputStream input = null;

	private DataOutputStream output = null;

	/**
	 * Read buffer for payload bytes; its 2048 size is the largest chunk a single read asks for.
	 */
	private byte[] buf = new byte[2048], request;

	private MessageSender notifier;

	private String host, path;

	private boolean running = true;

	private byte[] header = new byte[3];

	/**
	 * expectedLength stays 0 until a status-2 packet sets it, so a transfer with no such packet
	 * succeeds only when no file bytes were written.
	 */
	private int port, taskId, expectedLength;

	private String tag = this.getClass().getSimpleName() + ":" + getId();

	private int stateCode = 23;


	public DownloadThread() {
	}

	/**
	 * If close throws, socket stays non-null, so a later call tries again.
	 */
	public void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeFile(FileOutputStream fos) {
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void configure(String host, int port, byte[] request,
			Handler handler, String path, int taskId) {
		this.host = host;
		this.port = port;
		this.request = request;
		this.notifier = new MessageSender(handler);
		this.path = path;
		this.taskId = taskId;
	}

	public void run() {

		AppLogger.getInstance().log(tag, "start");
		running = true;

		// Each exit path below sends 5 as its last message, and the argument sent just before it
		// gives the outcome: 2 is a connect failure, 3 a send or receive failure, 4 a file or size
		// failure, and 7 success.
		notifier.sendArgs(stateCode, 1);

		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		FileOutputStream fos;
		try {
			// The file is opened in append mode, so an existing file keeps its bytes and the new
			// ones follow, while downloadLength counts only this session's bytes.
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			closeSocket();
			notifier.sendArgs(stateCode, 4);
			notifier.sendArgs(stateCode, 5);
			running = false;
			return;
		}

		socket = SocketConnector.getInstance().connect(host, port, 8000, 10000);
		if (socket == null) {
			// 连接服务器失败
			closeFile(fos);
			notifier.sendArgs(stateCode, 2);
			notifier.sendArgs(stateCode, 5);
			running = false;
			return;
		} else {
			try {
				input = new DataInputStream(socket.getInputStream());
				output = new DataOutputStream(socket.getOutputStream());
				output.write(request);
				// 将请求数据发送给服务端
				output.flush();
				AppLogger.getInstance().log(tag, "Send head data over");
			} catch (IOException e) {
				closeSocket();
				closeFile(fos);
				notifier.sendArgs(stateCode, 3);
				notifier.sendArgs(stateCode, 5);
				running = false;
				return;
			}
			int len = 0, downloadLength = 0;
			while (running) {
				try {
					len = input.read(header);
				} catch (IOException e1) {
					e1.printStackTrace();
					len = -1;
				}
				// A single read must return the whole 3-byte header; a short read, end of stream
				// or an exception all end the download with 3.
				if (len != 3) {
					closeSocket();
					closeFile(fos);
					notifier.sendArgs(stateCode, 3);
					notifier.sendArgs(stateCode, 5);
					running = false;
					return;
				}
				byte STATUS = header[0];
				int LEN = SocketManager.getInstance().readShortAt(header, 1);
				AppLogger.getInstance().log(tag,
						String.format("STATUS:%s   LEN:%s", STATUS, LEN));

				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// Reads the payload in chunks no larger than what remains, so no bytes of the next
				// header are consumed. For example, LEN 5000 reads up to 2048 at a time, such as
				// 2048, 2048, then exactly 904. LEN 0 skips the loop and leaves len at 3 from the
				// header, which gives an empty payload.
				while (running && (LEN > 0)) {
					if (LEN <= 2048) {
						try {
							len = input.read(buf, 0, LEN);
						} catch (IOException e) {
							e.printStackTrace();
							AppLogger.getInstance().log(tag,"rev  data error " + e.getMessage());
							len = -1;
						}
						if (len != -1) {
							LEN -= len;
							bao.write(buf, 0, len);
						} else {
							break;
						}
					} else {
						try {
							len = input.read(buf);
						} catch (IOException e) {
							e.printStackTrace();
							len = -1;
						}
						if (len != -1) {
							LEN -= len;
							bao.write(buf, 0, len);
							
						} else {
							break;
						}
					}
				}
				// Only end of stream or a read error leaves len at -1 here; a partly read payload
				// is dropped and the file is closed with what it already holds.
				if (len == -1) {
					closeSocket();
					closeFile(fos);
					notifier.sendArgs(stateCode, 3);
					notifier.sendArgs(stateCode, 5);
					running = false;
					return;
				}
				byte[] dataBuffer = bao.toByteArray();
				
				if (dataBuffer == null) {
					continue;
				}

				switch (STATUS) {
				case 0:// 正常数据包
					try {
						// If write throws, downloadLength is not advanced, so the final size check
						// fails with 4.
						fos.write(dataBuffer, 0, dataBuffer.length);
						downloadLength += dataBuffer.length;
						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 1:// 最后的包
					try {
						fos.write(dataBuffer, 0, dataBuffer.length);
						downloadLength += dataBuffer.length;
						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					running = false;
					break;
				case 2:// 控制命令包
					String resultDes = "";
					try {
						// Bytes from offset 4 onward are decoded as GB2312 text for the log only;
						// the size comes from bytesToInt applied to the whole payload.
						resultDes = new String(dataBuffer, 4, dataBuffer.length-4, "GB2312");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					AppLogger.getInstance().log(tag, "msg data:"+resultDes);
					expectedLength = SocketManager.getInstance().bytesToInt(dataBuffer);
					break;
				default:
					break;
				}
			}
			closeFile(fos);
			// Compares the bytes written in this session with the size taken from the status-2
			// packet.
			if (downloadLength != expectedLength) {
				closeSocket();
				notifier.sendArgs(stateCode, 4);
				notifier.sendArgs(stateCode, 5);
				running = false;
				return;
			}
			closeSocket();
			// The result string joins task id, path and size with '#', for example
			// "12#/sdcard/a.bin#4096".
			notifier.sendArgsObject(stateCode, 7, taskId+"#"+path+"#"+expectedLength);
			running = false;
			AppLogger.getInstance().log(tag, "finish");
			notifier.sendArgs(stateCode, 5);
			
		}
	}

}
