/*
 * Sends one status packet to a single server address and passes the reply text to a Handler under
 * message ID 200. PacketCodec builds the request and decodes the header. run reads 8 header bytes,
 * requires the header's checksum byte to be 2, then reads a body of at most 1024 bytes and decodes
 * it as GB2312. The static loginInProgress flag is set on entry and cleared on each exit path
 * shown, and each of those paths sends code 6 last.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PacketCodec;

/**
 * Socket连接线程
 * 
 *
 */
public class UserListThread extends Thread {

	// 标志服务器是否正在登录
	public static boolean loginInProgress = false;
	// socket
	private Socket socket = null;
	private DataOutputStream outputStream = null;
	private DataInputStream inputStream = null;
	/**
	 * Includes the thread ID so log lines from several instances running at once can be told
	 * apart.
	 */
	private String tag = this.getClass().getSimpleName()+":"+ getId();
	// 登录时使用
	private byte[] headerBuffer = new byte[8];
	/**
	 * Body cap; a header length above 1024 is refused before reading.
	 */
	private byte[] dataBuffer = new byte[1024];
	// 消息
	private MessageSender messenger;
	// 发送内容
	private String content;
	// 标识
	private int msgId = 200;
	// IP
	private String ip;
	// 端口
	private int port;

	/** *******************方法********************* */

	public UserListThread(String ip, int port, Handler handler, String content) {
		this.ip = ip;
		this.port = port;
		this.content = content;
		messenger = new MessageSender(handler);
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Closing the socket also ends its streams; nulling it makes later calls skip the close.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			socket = null;
		}
		outputStream = null;
	}

	@Override
	public void run() {

		try {

			// 标识线程正在执行
			loginInProgress = true;
			// 发送消息等
			messenger.sendArgs(msgId, 1);
			// A single attempt with no fallback: 8000 ms to connect, 10000 ms per read. A timeout
			// becomes IOException and is reported as 5 then 6.
			socket = new Socket();
			InetSocketAddress dest = new InetSocketAddress(ip, port);
			AppLogger.getInstance().log(tag, "start Conenet server ip:" + ip+ " Port :" + port);
			// 连接
			socket.connect(dest, 8000);
			// 设置超時
			socket.setSoTimeout(10000);
			// 获得输入输出数据流
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = new DataOutputStream(socket.getOutputStream());
			// 发送登录数据
			outputStream.write(PacketCodec.getInstance().buildStatusPacket(content));
			outputStream.flush();
			AppLogger.getInstance().log(tag, "Send Data:" + content);
			// 读取接收消息帧的帧头
			int num = 0;
			// Short reads are normal, so the loop runs until all 8 bytes arrive or the stream
			// ends; num != 8 then marks an early end.
			while (num < 8) {
				int count = inputStream.read(headerBuffer, num, 8 - num);
				if (count == -1)
					break;
				num = num + count;
			}
			if (num != 8) {
				AppLogger.getInstance().log(tag, "num != 8 ");
				loginInProgress = false;
				messenger.sendArgs(msgId, 3);
				messenger.sendArgs(msgId, 6);
				close();
				return;
			}
			// 获得数据消息体长度
			int len = PacketCodec.getInstance().parseLength(headerBuffer) - 3;
			byte state = PacketCodec.getInstance().getChecksum(headerBuffer);
			AppLogger.getInstance().log(tag, "len - " + len + " state-" + state);
			// A checksum byte other than 2 is passed on through sendArgsWhat with code 7, and no
			// body is read.
			if (state != 2) {
				AppLogger.getInstance().log(tag, "state != 2");
				loginInProgress = false;
				messenger.sendArgsWhat(msgId, 7,state);
				messenger.sendArgs(msgId, 6);
				close();
				return;
			}

			if (len < 0 || len > dataBuffer.length) {
				AppLogger.getInstance().log(tag, "len out of range");
				loginInProgress = false;
				messenger.sendArgs(msgId, 3);
				messenger.sendArgs(msgId, 6);
				close();
				return;
			}

			// 读取消息体
			num = 0;
			// Reads the body in as many chunks as the socket delivers; num != len afterwards means
			// the stream ended early.
			while (num < len) {
				int count = inputStream.read(dataBuffer, num, len - num);
				if (count == -1)
					break;
				num = num + count;
			}

			if (num != len) {
				AppLogger.getInstance().log(tag, "num != MsgDataLen");
				loginInProgress = false;
				messenger.sendArgs(msgId, 3);
				messenger.sendArgs(msgId, 6);
				close();
				return;
			}

			String strReceiveMsg = new String(dataBuffer, 0, len, "GB2312");
			if (strReceiveMsg != null) {
				AppLogger.getInstance().log("UserListThread","strRecieveMsg:" + strReceiveMsg);
				// loginInProgress is static and shared by every instance, so another instance
				// exiting meanwhile can clear it. The reply is then dropped and code 3 sent
				// instead of 2.
				if (loginInProgress) {
					messenger.sendArgsObject(msgId, 2,strReceiveMsg);
				} else {
					AppLogger.getInstance().log(tag, "!mGetIpAndPort()");
					messenger.sendArgs(msgId, 3);
				}
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is an IOException subclass, so it must be caught first to get
			// its own code 4.
			loginInProgress = false;
			// 服务器连接失败
			messenger.sendArgs(msgId, 4);
			messenger.sendArgs(msgId, 6);
			close();
			AppLogger.getInstance().log(tag, "UnknownHostException");
			return;
		} catch (IOException e) {
			loginInProgress = false;
			messenger.sendArgs(msgId, 5);
			messenger.sendArgs(msgId, 6);
			close();
			AppLogger.getInstance().log(tag, "IOException");
			return;
		}
		AppLogger.getInstance().log(tag, "finish");
		// 线程正常关闭 通知线程结束
		close();
		loginInProgress = false;
		messenger.sendArgs(msgId, 6);
	}
}
