/*
 * Uploads one payload in two steps over a fresh socket and reports through state code 125. The
 * head bytes go first and must be answered by an 8-byte reply whose PacketCodec checksum is 2. The
 * data bytes follow and must be answered by a reply whose checksum is 7. Any mismatch sends 4 then
 * 2 and stops; success sends 5 with the data object.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.SocketConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 发送数据并获取结果接口
 * 
 * 
 */
public class SendThread extends Thread {

	private String host;
	private int port;
	private Socket socket = null;
	private DataOutputStream output = null;
	private DataInputStream input = null;
	private MessageSender notifier;
	private byte[] data, head;
	private String tag = this.getClass().getSimpleName() + ":" + getId();
	private int stateCode = 125;
	private byte[] ackBuf = new byte[8];

	public SendThread(String host, int port, byte[] data, byte[] head,
			Handler handler) {
		this.host = host;
		this.port = port;
		this.notifier = new MessageSender(handler);
		this.data = data;
		this.head = head;
	}

	public void run() {
		notifier.sendArgs(stateCode, 1);

		socket = SocketConnector.getInstance().connect(host, port, 8000, 180000);

		if (socket == null) {
			// 连接服务器失败
			notifier.sendArgs(stateCode, 2);
			notifier.sendArgs(stateCode, 3);
			AppLogger.getInstance().log(tag, "connect server " + host + "-" + port + "failed return ");
			return;
		} else {
			try {
				AppLogger.getInstance().log(tag, "send data : " + SocketConnector.getInstance().bytesToHex(head));
				
				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream());

				output.write(head);
				// 先发送头部数据
				output.flush();

				// A single read must fill all 8 bytes of ackBuf; a shorter reply counts as failure
				// even if its status would match.
				int len = input.read(ackBuf);
				byte state = PacketCodec.getInstance().getChecksum(ackBuf);
				if (!(len == 8 && state == 2)) {
					notifier.sendArgs(stateCode, 4);
					notifier.sendArgs(stateCode, 2);
					AppLogger.getInstance().log(tag, "upload data failed - " + len +" state - " + state);
					// Returning here still runs the finally block, which closes the socket, but it
					// skips the trailing 2 after that block.
					return;
				}
				
				output.write(data);
				// 再发送数据
				output.flush();

				len = input.read(ackBuf);
				state = PacketCodec.getInstance().getChecksum(ackBuf);
				if (!(len == 8 && state == 7)) {
					notifier.sendArgs(stateCode, 4);
					notifier.sendArgs(stateCode, 2);
					AppLogger.getInstance().log(tag, "upload data failed - " + len +" state - " + state);
					return;
				}
				
				// 发送成功
				if(state ==7) {
					// After success, the code after the finally block sends 2 again, so listeners
					// see 5, 2, 2.
					notifier.sendArgsObject(stateCode, 5, data);
					notifier.sendArgs(stateCode, 2);
				}
			} catch (IOException e) {
				// 发送或接收异常
				e.printStackTrace();
				AppLogger.getInstance().log(tag, "send data error  " + e.toString());
				// An I/O error sends 2 then 3, then falls through to the final 2.
				notifier.sendArgs(stateCode, 2);
				notifier.sendArgs(stateCode, 3);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		AppLogger.getInstance().log(tag, "finish");
		notifier.sendArgs(stateCode, 2);
	}
}
