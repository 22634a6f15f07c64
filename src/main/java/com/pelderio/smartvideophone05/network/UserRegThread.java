/*
 * Sends one registration command to a TCP server and reports the outcome to a Handler through a
 * MessageSender, all under message ID 101. run tries three addresses in turn: the primary address,
 * then the backup address, then the backup host name resolved by DNS. It then writes one framed
 * request, reads an 8-byte header and a length-prefixed body, and checks the reply's bracketed
 * tag. Only a "[9]" tag sends the full response as code 10; any other tag sends its bare value as
 * code 5. Each exit path shown sends code 2, paired with 3 when no address connects and with 4 on
 * later failures.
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

public class UserRegThread extends Thread {

	private Socket socket = null;
	private DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;
	/**
	 * Reply header; bytes 4 to 7 hold the total frame length, counting these 8 bytes.
	 */
	private byte[] headerBuffer = new byte[8];
	/**
	 * Body cap of 2048 bytes; a longer declared length is refused.
	 */
	private byte[] dataBuffer = new byte[2048];
	/**
	 * Starts empty, so the tag check below compares a non-null value even when the reply has no
	 * ']'.
	 */
	private String type = "";
	private int readCount = -1;// 接收数据
	/**
	 * Header and body are gathered here and then sent in one write.
	 */
	private ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	private String tag = "HK_WF_UserRegThread";
	private String response;
	private MessageSender messenger = null;
	private int msgId = 101;// 消息ID

	private String backupHost = null;
	private String ip;
	private int port;
	private String backupIp;
	private int backupPort;
	private byte cmdType;// 命令
	private String content;// 内容

	/**
	 * 构造
	 * 
	 * @param handler
	 * @param ip
	 * @param port
	 * @param backupIp
	 * @param backupPort
	 * @param cmdType
	 * @param content
	 * @param backUpHost
	 */
	public UserRegThread(Handler handler, String ip, int port,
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
	 * 建立连接，失败时返回null
	 * 
	 * @param ip
	 * @param port
	 * @param connectTime
	 * @param readTime
	 * @return
	 */
	public Socket connect(String ip, int port, int connectTime, int readTime) {
		// Returns null rather than throwing when the connect or setSoTimeout fails, letting run
		// fall through to the next address. SocketException is swallowed without a trace.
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

	/**
	 * 关闭
	 */
	public void close() {
		// socket becomes null afterwards, so a repeated call does not close again.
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
		/** *****************初始化连接部分*********************** */
		messenger.sendArgs(msgId, 1);
		AppLogger.getInstance().log(tag, "Start Connect " + ip + ":" + port);
		socket = new Socket();
		// 8000 ms connect limit and 15000 ms per read; a read timeout later becomes IOException
		// and is reported as 4 then 2.
		socket = connect(ip, port, 8000, 15000);
		if (socket == null) {
			AppLogger.getInstance().log(tag, "Connect " + ip + "  Failed");
			AppLogger.getInstance().log(tag, "Start Connect " + backupIp + ":" + backupPort);
			socket = connect(backupIp, backupPort, 8000, 15000);
			if (socket == null) {
				AppLogger.getInstance().log(tag, "Connect " + backupIp + "  Failed");
				AppLogger.getInstance().log(tag, "Start Connect " + backupHost);
				try {
					// The final attempt resolves backupHost by DNS and reuses backupPort. An
					// unknown name reports 2 then 3, the same as a refused connect.
					String bip = InetAddress.getByName(backupHost).getHostAddress();
					socket = connect(bip, backupPort, 8000, 15000);
					if (socket == null) {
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

		/** *****************发送和接收数据部分*********************** */
		try {
			// Stream setup failing after a successful connect is reported as 4 then 2, not as a
			// connect failure.
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			close();
			messenger.sendArgs(msgId, 4);
			messenger.sendArgs(msgId, 2);
			AppLogger.getInstance().log(tag, "Start Connect " + ip + "  Failed");
			return;
		}
		try {
			byteOut.write(1);// 版本号
			byteOut.write(1);// 报文类型
			byteOut.write(cmdType);
			byteOut.write(1);// 校验

			// Counts header plus UTF-8 body bytes: a 40-byte body is declared as 48.
			byteOut.write(SocketManager.getInstance().intToBytes(
					content.getBytes("UTF-8").length + 8));// 长度,
			byteOut.write(content.getBytes("UTF-8"));
			outputStream.write(byteOut.toByteArray());
			AppLogger.getInstance().log(tag, "send data " + content);
			outputStream.flush();

			// 拼接头
			int num = 0;
			// read may deliver fewer bytes than asked, so the loop continues until all 8 header
			// bytes are in or read returns -1.
			while (num < 8) {
				readCount = inputStream.read(headerBuffer, num, 8 - num);
				AppLogger.getInstance().log(tag, "Read:" + readCount);
				if (readCount == -1)
					break;
				num = num + readCount;
			}
			if (readCount == -1) {
				close();
				messenger.sendArgs(msgId, 4);
				messenger.sendArgs(msgId, 2);
				return;
			}
			// Brings bytes 4 to 7 to the front for bytesToInt; a declared 48 gives DataLen 40.
			headerBuffer[0] = headerBuffer[4];
			headerBuffer[1] = headerBuffer[5];
			headerBuffer[2] = headerBuffer[6];
			headerBuffer[3] = headerBuffer[7];
			int DataLen = SocketManager.getInstance()
					.bytesToInt(headerBuffer) - 8;
			AppLogger.getInstance().log(tag, "Data Len : " + DataLen);
			// Guards dataBuffer: negative lengths and lengths over 2048 fail before any body read.
			if (DataLen < 0 || DataLen > dataBuffer.length) {
				close();
				messenger.sendArgs(msgId, 4);
				messenger.sendArgs(msgId, 2);
				return;
			}
			// 拼接消息
			readCount = 0;
			// With readCount zeroed above, an empty body skips the loop and passes the -1 check,
			// leaving DataLen < 3 to reject it.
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

			// Only the first DataLen bytes are decoded, so leftovers from previous reads into
			// dataBuffer do not leak in.
			response = new String(dataBuffer, 0, DataLen, "UTF-8");
			AppLogger.getInstance().log(tag, " Read : Data is " + response);
			// Fewer than 3 bytes cannot hold a bracketed tag such as "[9]", so the reply counts as
			// failure.
			if (DataLen < 3) {
				messenger.sendArgs(msgId, 4);
				close();
				messenger.sendArgs(msgId, 2);
				return;
			}
			// 分割消息
			try {
				// The tag runs through the first ']': "[9]ok" gives "[9]". Without ']', it becomes
				// "".
				int index = response.indexOf("]");
				type = response.substring(0, index + 1);
			} catch (NullPointerException e) {
			} catch (IndexOutOfBoundsException e) {
			}
			AppLogger.getInstance().log(tag, "m_strType:" + type);

			// Any tag but "[9]" is stripped and sent as code 5: "[3]x" sends "3", and a reply with
			// no tag sends "".
			if (!type.equals("[9]")) {
				type = type.replace("[", "");
				type = type.replace("]", "");
				messenger.sendArgsObject(msgId, 5, type);
				close();
				messenger.sendArgs(msgId, 2);
				return;
			}
			// 注册成功
			close();
			messenger.sendArgsObject(msgId, 10, response);

		} catch (IOException e) {
			close();
			messenger.sendArgs(msgId, 4);
			messenger.sendArgs(msgId, 2);
			e.printStackTrace();
			AppLogger.getInstance().log(tag, "IO error");
			return;
		}
		// Reached only on success, so a successful registration sends code 10 followed by code 2.
		messenger.sendArgs(msgId, 2);
		AppLogger.getInstance().log(tag, "finish");
		close();
	}
}
