/*
 * Sends one command to a TCP server and reports progress and the reply to a Handler through a
 * MessageSender, all under message ID 102. run tries three addresses in turn: the primary address,
 * then the backup address, then the backup host name resolved by DNS. It then writes one framed
 * request, reads an 8-byte header and a body whose length that header gives, and cuts a bracketed
 * type tag off the front of the reply. If no address answers it sends code 2 then 3; later
 * failures send 4 then 2, closing the socket first.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketManager;

/**
 * 服务器交互线程
 * 
 *
 */
public class ServerDataThread extends Thread {

	private Socket socket = null;
	private DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;
	/**
	 * Reply header; bytes 4 to 7 hold the total frame length, counting these 8 bytes.
	 */
	private byte[] headerBuffer = new byte[8];
	/**
	 * Caps the reply body at 4096 bytes; a larger declared length is refused before any body byte
	 * is read.
	 */
	private byte[] dataBuffer = new byte[4096];
	private int readCount = -1;// 接收数据
	/**
	 * The request is assembled here first, so header and body leave in a single write.
	 */
	private ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	private String tag = this.getClass().getSimpleName();
	private String response;
	private MessageSender messenger = null;
	private int msgId = 102;// 消息ID
	private String type;
	private String backupHost = null;
	private String ip;
	private int port;
	private String backupIp;
	private int backupPort;
	private byte cmdType;// 命令
	private String content;// 内容

	public ServerDataThread(Handler handler, String ip, int port,
			String backupIp, int backupPort, byte cmdType, String content,
			String backUpHost) {
		messenger = new MessageSender(handler);
		this.ip = ip;
		this.port = port;
		this.backupIp = backupIp;
		this.backupPort = backupPort;
		this.cmdType = cmdType;
		this.content = content;
		this.backupHost = backUpHost;
	}

	/**
	 * Yields a connected socket whose reads time out after readTime ms, or null if the connect or
	 * the timeout setting throws. SocketException must be caught before IOException because it is
	 * a subclass; it is dropped without a trace.
	 */
	public Socket connect(String ip, int port, int connectTime, int readTime) {
		Socket socket = new Socket();
		InetSocketAddress dest = new InetSocketAddress(ip, port);
		try {
			socket.connect(dest, connectTime);
			socket.setSoTimeout(readTime);
			return socket;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SocketException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		inputStream = null;
		outputStream = null;
	}

	@Override
	public void run() {
		/*******************初始化连接部分************************************/
		messenger.sendArgs(msgId, 1);
		AppLogger.getInstance().log(tag, "Start Connect " + ip + ":" + port);
		socket = new Socket();
		// Connects within 8000 ms; any later read waiting over 15000 ms throws, and the
		// IOException handler below reports that as 4 then 2.
		socket = connect(ip, port, 8000, 15000);
		if (socket == null) {
			AppLogger.getInstance().log(tag, "Connect " + ip + "  Failed");
			AppLogger.getInstance().log(tag, "Start Connect " + backupIp +":"+backupPort);
			socket = connect(backupIp, backupPort, 8000, 15000);
			if (socket == null) {
				AppLogger.getInstance().log(tag, "Connect " + backupIp + "  Failed");
				AppLogger.getInstance().log(tag, "Start Connect " + backupHost);
				try {
					// The last fallback resolves backupHost to a textual address and pairs it with
					// backupPort, not the primary port.
					String bip = InetAddress.getByName(backupHost).getHostAddress();
					socket = connect(bip,backupPort, 8000, 15000);
					if(socket == null){
						AppLogger.getInstance().log(tag, "Connect " + backupIp + "  Failed");
						messenger.sendArgs(msgId, 2);
						messenger.sendArgs(msgId, 3);
						return;
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					AppLogger.getInstance().log(tag, "Connect " + backupIp + "  Failed");
					messenger.sendArgs(msgId, 2);
					messenger.sendArgs(msgId, 3);
					return;
				}
			}
		}
		
		/*******************发送和接收数据部分************************************/
		try {
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			close();
			messenger.sendArgs(msgId, 4);
			messenger.sendArgs(msgId, 2);
			return;
		}
		try {
			byteOut.write(1);// 版本号
			byteOut.write(1);// 报文类型
			byteOut.write(cmdType);
			byteOut.write(1);// 校验

			// The length field counts the 8 header bytes plus the UTF-8 body, so a 12-byte body is
			// sent as 20.
			byteOut.write(SocketManager.getInstance().intToBytes(
					content.getBytes("UTF-8").length + 8));// 长度,
			byteOut.write(content.getBytes("UTF-8"));
			outputStream.write(byteOut.toByteArray());
			AppLogger.getInstance().log(tag, "send data " + content);
			outputStream.flush();
			
			// 拼接头
			int num = 0;
			// read may return fewer bytes than requested, so the loop continues until 8 have
			// arrived or the stream ends (-1).
			while (num < 8) {
				readCount = inputStream.read(headerBuffer, num, 8 - num);
				AppLogger.getInstance().log(tag, "Read:" + readCount);
				if (readCount == -1) {
					break;
				}
				num = num + readCount;
			}
			if (readCount == -1) {
				close();
				messenger.sendArgs(msgId, 4);
				messenger.sendArgs(msgId, 2);
				return;
			}
			// Moves the length bytes 4 to 7 to the front before passing the buffer to bytesToInt;
			// a declared length of 20 leaves DataLen 12.
			headerBuffer[0] = headerBuffer[4];
			headerBuffer[1] = headerBuffer[5];
			headerBuffer[2] = headerBuffer[6];
			headerBuffer[3] = headerBuffer[7];
			int DataLen = SocketManager.getInstance().bytesToInt(headerBuffer) - 8;
			AppLogger.getInstance().log(tag, "Data Len : " + DataLen);
			if (DataLen < 0 || DataLen > dataBuffer.length) {
				close();
				messenger.sendArgs(msgId, 4);
				messenger.sendArgs(msgId, 2);
				return;
			}
			// 拼接消息
			readCount = 0;
			// readCount is reset so the -1 check after this loop reflects only body reads; a
			// zero-length body skips the loop and is rejected by DataLen < 3 instead.
			num = 0;
			while (num < DataLen) {
				readCount = inputStream.read(dataBuffer, num, DataLen - num);
				AppLogger.getInstance().log(tag, "Read : " + readCount);
				if (readCount == -1) {
					break;
				}
				num = num + readCount;
			}
			if (readCount == -1) {
				close();
				messenger.sendArgs(msgId, 4);
				messenger.sendArgs(msgId, 2);
				return;
			}
			response = new String(dataBuffer, 0, DataLen, "UTF-8");
			AppLogger.getInstance().log(tag, " Read : Data is " + response);
			if (DataLen < 3) {
				messenger.sendArgs(msgId, 4);
				close();
				messenger.sendArgs(msgId, 2);
				return;
			}
			// 分割消息
			try {
				// The type is everything up to and including the first ']'. For "[0]ok" it is
				// "[0]". With no ']', indexOf gives -1, so substring(0, 0) yields the empty
				// string.
				int index = response.indexOf("]");
				type = response.substring(0, index + 1);
			} catch (NullPointerException e) {
			} catch (IndexOutOfBoundsException e) {
			}
			AppLogger.getInstance().log(tag, "m_strType:" + type);

			// 类型为[0]时返回完整响应
			if (type.equals("[0]")) {
				close();
				messenger.sendArgsObject(msgId, 10, response);
				return;
			}
			// Any other tag is stripped of brackets and sent alone as code 11, e.g. "[7]..." gives
			// "7".
			type = type.replace("[", "");
			type = type.replace("]", "");
			messenger.sendArgsObject(msgId, 11, type);
		} catch (IOException e) {
			close();
			messenger.sendArgs(msgId, 4);
			messenger.sendArgs(msgId, 2);
			e.printStackTrace();
			AppLogger.getInstance().log(tag, "IO error");
			return;
		}
		messenger.sendArgs(msgId, 2);
		AppLogger.getInstance().log(tag, "finish");
		close();
	}

}
