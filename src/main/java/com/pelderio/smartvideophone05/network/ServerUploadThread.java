/*
 * Uploads one payload on a worker thread and reports progress through a MessageSender, with 125 as
 * the first argument of every call. run() sends arg 1, connects, writes the request, and writes
 * the payload only when an 8-byte reply has a PacketCodec checksum of 2; a second 8-byte reply
 * must give 7. Success sends arg 5 with the raw payload. A failed connect or I/O error sends arg
 * 3, and a rejected reply sends arg 4. Both carry a PacketData holding host, port, the request as
 * GB2312 text and the payload, and every path sends arg 2 at least once.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.packet.PacketData;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.SocketConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class ServerUploadThread extends Thread {

    private Socket socket = null;
    private int port;
    private String host;
    private byte[] data;
    private byte[] request;
    private String tag;
    private MessageSender messenger;
    /**
     * Fixed at 125 in the constructor.
     */
    private int uploadType;

    /**
     * Shared by both reply reads.
     */
    private byte head[];

    private DataOutputStream out = null;
    private DataInputStream in = null;

    /**
     * The Handler is wrapped in a MessageSender here; nothing connects until run().
     */
    public ServerUploadThread(String server, int port, byte[] data, byte[] req, Handler h) {
        super();
        tag = getClass().getSimpleName() + ":" + getId();
        uploadType = 125;
        head = new byte[8];
        this.host = server;
        this.port = port;
        this.data = data;
        messenger = new MessageSender(h);
        request = req;
    }

    public void run() {
        int ret = 0;
        byte msg = 0;

        //循环通知开始
        messenger.sendArgs(uploadType, 1);
        AppLogger.getInstance().log(tag, "start connect server " + host + "-" + port);
        // 8000 ms to connect and 180000 ms per read; a null socket is treated as a failed connect.
        socket = SocketConnector.getInstance().connect(host, port, 8000, 180 * 1000);
        if (socket == null) {
            // Host goes in the tag, port in the length field, the request text as sender and the
            // raw payload as payload, so the receiver gets back every input of this upload.
            PacketData packetData = new PacketData();
            packetData.setTag(host);
            packetData.setLength(port);

            try {
                packetData.setSender(new String(request, 0, request.length, "GB2312"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            packetData.setPayload(data);

            // Here arg 2 precedes arg 3, while rejected replies send arg 4 before arg 2.
            messenger.sendArgs(uploadType, 2);//停止循环通知;
            messenger.sendArgsObject(uploadType, 3, packetData);
            AppLogger.getInstance().log(tag, "connect server " + host + "-" + port + "failed return ");
            return;
        }
        AppLogger.getInstance().log(tag, "socket info : " + socket.toString());
        try {
            AppLogger.getInstance().log(tag, "send data : " + SocketConnector.getInstance().formatBytes(request));

            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            out.write(request);
            out.flush();
            ret = in.read(head);
            // The status is PacketCodec.getChecksum of the whole header rather than a single raw
            // byte.
            msg = PacketCodec.getInstance().getChecksum(head);

            // 返回的数据包为确认包
            if (ret == 8 && msg == 2) {
                // 发送上传数据
                out.write(data);
                out.flush();
                AppLogger.getInstance().log(tag, "send data len: " + data.length);
            } else {
                // Unlike the other failure paths, the decode here has no local catch, so an
                // UnsupportedEncodingException falls to the IOException handler and becomes arg 3.
                PacketData packetData = new PacketData();
                packetData.setTag(host);
                packetData.setLength(port);
                packetData.setSender(new String(request, 0, request.length, "GB2312"));
                packetData.setPayload(data);

                messenger.sendArgsObject(uploadType, 4, packetData);
                messenger.sendArgs(uploadType, 2);//停止循环通知;

                AppLogger.getInstance().log(tag, "upload data failed - " + ret + " state - " + msg);
                return;
            }

            // A short read fails the ret != 8 test even when bytes from the first reply are still
            // in head.
            ret = in.read(head);

            msg = PacketCodec.getInstance().getChecksum(head);
            if (ret != 8 || msg != 7) {
                PacketData packetData = new PacketData();
                packetData.setTag(host);
                packetData.setLength(port);
                packetData.setSender(new String(request, 0, request.length, "GB2312"));
                packetData.setPayload(data);

                messenger.sendArgsObject(uploadType, 4, packetData);
                messenger.sendArgs(uploadType, 2);//停止循环通知;
                // Logs the raw eighth byte next to the checksum.
                AppLogger.getInstance().log(tag, "upload data failed recv len - " + ret + " state - " + msg + "msg:" + head[7]);
                return;
            }

            // Success sends the raw payload array, not a PacketData.
            messenger.sendArgsObject(uploadType, 5, data);
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.getInstance().log(tag, "send data error  " + e.toString());
            // The catch does not return, so arg 2 is sent here and again after finally.
            messenger.sendArgs(uploadType, 2);

            PacketData packetData = new PacketData();
            packetData.setTag(host);
            packetData.setLength(port);
            try {
                packetData.setSender(new String(request, 0, request.length, "GB2312"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            packetData.setPayload(data);

            messenger.sendArgsObject(uploadType, 3, packetData);
        } finally {
            try {
                // socket cannot be null here because a failed connect returned before try.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AppLogger.getInstance().log(tag, "finish");
        // Reached after success or an I/O error, but not after the returns inside try.
        messenger.sendArgs(uploadType, 2); //循环通知停止;
    }
}
