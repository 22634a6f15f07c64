/*
 * Sends one query command to a TCP server and reports the reply's type tag to a Handler through a
 * MessageSender, all under message ID 100. run tries three addresses in turn: the primary address,
 * then the backup address, then the backup host name resolved by DNS. It then writes a framed
 * request field by field and reads an 8-byte header followed by a body whose length that header
 * gives. Connection failure sends code 2 then 3; every later failure closes the socket and sends 3
 * then 2. On success the bracket-stripped tag goes out as code 10, then 2.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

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
 * 查询服务器类
 * 
 *
 */
public class ServerQueryThread extends Thread {

	private Socket socket = null;
	private DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;
	/**
	 * Reply header; bytes 4 to 7 carry the total frame length including these 8 bytes.
	 */
	private byte[] headerBuffer = new byte[8];
	/**
	 * Body cap of 2048 bytes; a larger declared length is refused before reading.
	 */
	private byte[] dataBuffer = new byte[2048];
	private int readCount = -1;// 接收数据
	private String tag = this.getClass().getSimpleName();
	private String response;
	private MessageSender messenger = null;// 发消息
	private int msgId = 100;// 消息ID
	private String type;

	private String backupHost = null;
	private String ip;
	private int port;
	private String backupIp;
	private int backupPort;
	private byte cmdType;// 命令
	private String content;// 内容

	
	/**
	 * 构造
	 * @param handler
	 * @param ip
	 * @param port
	 * @param backupIp
	 * @param backupPort
	 * @param cmdType
	 * @param content
	 * @param backUpHost
	 */
	public ServerQueryThread(Handler handler, String ip, int port,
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
	 * @param ip
	 * @param port
	 * @param connectTime
	 * @param readTime
	 * @return
	 */
	public Socket connect(String ip, int port, int connectTime, int readTime) {
		Socket socket = new Socket();
		InetSocketAddress dest = new InetSocketAddress(ip, port);
		try {
			// connectTime bounds the connect; readTime becomes the timeout for every later read on
			// this socket. SocketException is swallowed silently, while the other caught
			// exceptions print a stack trace.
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
		// Nulls the socket after closing it, so a second call skips the close.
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
		// 8000 ms to connect and 15000 ms per read; a read timeout surfaces as IOException and
		// ends in 3 then 2.
		socket = connect(ip, port, 8000, 15000);
		//主IP连接失败
		if (socket == null) {
			AppLogger.getInstance().log(tag, "Connect " + ip + "  Failed");
			AppLogger.getInstance().log(tag, "Start Connect " + backupIp +":"+backupPort);
			socket = connect(backupIp, backupPort, 8000, 15000);
			//长IP连接失败
			if (socket == null) {
				AppLogger.getInstance().log(tag, "Connect " + backupIp + "  Failed");
				AppLogger.getInstance().log(tag, "Start Connect " + backupHost);
				try {
					//得到长ip地址IP
					String bip = InetAddress.getByName(backupHost).getHostAddress();
					// The third attempt reuses backupPort with the DNS-resolved backupHost. An
					// unresolvable name takes the UnknownHostException branch, which reports the
					// same 2 then 3.
					socket = connect(bip,backupPort, 8000, 15000);
					//彻底没得救了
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
		AppLogger.getInstance().log(tag, "socket info: " + socket.toString());
		//仅仅是得到输入输出流
		try {
			// Getting the streams can fail only after a connect has succeeded, so this failure
			// reports 3 then 2 rather than the connect codes.
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			//没办法发送了 关闭socket
			close();
			messenger.sendArgs(msgId, 3);
			messenger.sendArgs(msgId, 2);
			return;
		}
		try {
			//发送内容
			outputStream.writeByte(1);//协议版本号
			outputStream.writeByte(1);//消息类型
			outputStream.writeByte(cmdType);//业务类型
			outputStream.writeByte(1);//校验
			// Length is the UTF-8 body size plus the 8 header bytes, e.g. 30 for a 22-byte body;
			// it must use the byte count, not content.length(), for non-ASCII text.
			outputStream.write(SocketManager.getInstance().intToBytes(
					content.getBytes("UTF-8").length + 8));//消息体长度
			//发数据
			outputStream.write(content.getBytes("UTF-8"));
			AppLogger.getInstance().log(tag, "send data " + content);
			// Flushes before blocking on the reply, so the request is not left waiting while the
			// thread reads.
			outputStream.flush();
			
			/*********************读取服务器相应消息****************************/
			//八个字节的头
			int num = 0;
			// Short reads are normal on a socket, so it loops until all 8 header bytes arrive or
			// read returns -1.
			while (num < 8) {
				readCount = inputStream.read(headerBuffer, num, 8 - num);
				AppLogger.getInstance().log(tag, "Read:" + readCount);
				// 读完
				if (readCount == -1) {
					break;
				}
				num = num + readCount;
			}
			//session断开
			if (readCount == -1) {
				close();
				messenger.sendArgs(msgId, 3);
				messenger.sendArgs(msgId, 2);
				return;
			}
			// Shifts the length bytes 4 to 7 to the front before bytesToInt; a declared length of
			// 8 means an empty body.
			headerBuffer[0] = headerBuffer[4];
			headerBuffer[1] = headerBuffer[5];
			headerBuffer[2] = headerBuffer[6];
			headerBuffer[3] = headerBuffer[7];
			int DataLen = SocketManager.getInstance().bytesToInt(headerBuffer) - 8;
			AppLogger.getInstance().log(tag, "Data Len : " + DataLen);
			// Rejects negative lengths and those over the buffer, so the body read below cannot
			// overrun dataBuffer.
			if (DataLen < 0 || DataLen > dataBuffer.length) {
				close();
				messenger.sendArgs(msgId, 3);
				messenger.sendArgs(msgId, 2);
				return;
			}
			
			/*********************拼接获得消息****************************/
			readCount = 0;
			// readCount was zeroed just above, so a zero-length body, which skips this loop,
			// passes the -1 check and is then refused by DataLen < 3.
			num = 0;
			while (num < DataLen) {
				readCount = inputStream.read(dataBuffer, num, DataLen - num);
				AppLogger.getInstance().log(tag, "Read : " + readCount);
				if (readCount == -1) {
					break;
				}
				num = num + readCount;
			}
			//没有拿到数据
			if (readCount == -1) {
				close();
				messenger.sendArgs(msgId, 3);
				messenger.sendArgs(msgId, 2);
				return;
			}
			// Decodes exactly DataLen bytes; bytes left in dataBuffer from earlier are ignored.
			response = new String(dataBuffer, 0, DataLen, "UTF-8");
			AppLogger.getInstance().log(tag, " Read : Data is " + response);
			// Replies shorter than 3 bytes cannot hold a bracketed tag plus content and are
			// treated as failure.
			if (DataLen < 3) {
				messenger.sendArgs(msgId, 3);
				close();
				messenger.sendArgs(msgId, 2);
				return;
			}
			

			/**********************分割消息********************************/
			//获得消息中类型
			try {
				// Takes the text through the first ']'. "[5]abc" gives "[5]", which becomes "5"
				// after stripping. With no ']', substring(0, 0) gives "".
				int index = response.indexOf("]");
				type = response.substring(0, index + 1);
			} catch (NullPointerException e) {
			} catch (IndexOutOfBoundsException e) {
			}
			//去除中间符号
			type = type.replace("[", "");
			// Unlike the other command threads, every tag is sent the same way, with no special
			// case for any value.
			type = type.replace("]", "");
			//得到类型
			messenger.sendArgsObject(msgId, 10, type);
			AppLogger.getInstance().log(tag, "m_strType:" + type);

		} catch (IOException e) {
			close();
			messenger.sendArgs(msgId, 3);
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
